package multix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * Downloads one byte range of the URL and writes it at the same offset into the shared file.
 */
public final class RangeDownloader extends Thread {
	
	private MultiJet listener;
  private long rangeStart, rangeEnd;
  
  private String url;
  private String filePath;
  
  public RangeDownloader(String fileUrl, long start, long end, String path, MultiJet lstnr) {
    super();
    
    url = fileUrl;
    rangeStart = start;
    rangeEnd = end;
    filePath = path;
    listener = lstnr;
  } /* constructor */
  
  public final void run() {
  	try {
  		HttpConnection httpx = (HttpConnection) Connector.open(url, Connector.READ);
			httpx.setRequestMethod(HttpConnection.GET);
			String host = null;
			int pos = url.indexOf("/", url.indexOf("://") + 3);
			if (pos == -1)
			{
			pos = url.length();
			}
			host = url.substring(url.indexOf("://") + 3, pos);
			pos = host.indexOf(':');
			if (pos != -1)
			{
				host = host.substring(0, pos);
			}
			if (host != null)
			{
				httpx.setRequestProperty("Host", host);
			}
			httpx.setRequestProperty("Accept", "*/*");
			httpx.setRequestProperty("User-Agent", MultiJet.USERAGENT);
    if (rangeStart != -1)
	  {
	  	// A rangeEnd of -1 leaves the range open to the end of the file, for example "bytes=666-".
	  	httpx.setRequestProperty("Range", "bytes="+rangeStart+"-"+(rangeEnd == -1 ? "" : rangeEnd+""));
		}
		int responseCode = httpx.getResponseCode();
		// A 200 carries the whole file, so it is taken only where the part starts at byte 0.
		if (responseCode==HttpConnection.HTTP_PARTIAL || responseCode==HttpConnection.HTTP_OK && rangeStart <= 0) {
      FileConnection file = (FileConnection) Connector.open("file:///"+filePath);
      // Opening the stream at rangeStart keeps each part's writes inside its own region of the
      // file. A part without a range (-1) writes from 0.
      OutputStream out = file.openOutputStream(Math.max(rangeStart, 0));
      
      InputStream in = httpx.openInputStream();
      byte buffer[] = new byte[32768];
      int bytes;
			// The loop stops after Content-Length bytes. If the stream ends before that, the part
			// reports code 1 and the thread returns. Without a Content-Length (-1) it reads to the
			// end of the stream.
			long maxBytes = httpx.getLength();
			long curBytes = 0;
			//всё, кто прочитал все байты, уходит!
			while (maxBytes<0 || curBytes<maxBytes) {
				//читаем в буфер
				bytes = in.read(buffer);
				
				//если в буфере пусто, то на этой ноте идёт крик о помощи =)
				if (bytes == -1) {
					if (maxBytes<0) break;
					in.close();
					out.close();
					file.close();
					httpx.close();
				listener.jetFinished(1,new Exception("Больше нет данных в буфере. А ведь должны быть..."));
				//завершаем работу потока
				return;
			}
			//если нужно записать байт))
				if (bytes > 0) {
					//запись файла через поток
					out.write(buffer,0,bytes);
					//получение отметки (:
					curBytes+=bytes;
				} /* if bytes > 0 */
			} /* while */
			//все открытые потоки по своим местам
			in.close();
			out.close();
			file.close();
      
    } /* if 200 / 206 */
    else {
      httpx.close();
      throw new IOException("Ответ сервера: " + responseCode);
    }
    httpx.close();
  } /* try */
  catch (IOException e) {
  	listener.jetFinished(1,e);
  	return;
  } /* catch */
  listener.jetFinished(0,null);
} /* run */

} /* class*/
