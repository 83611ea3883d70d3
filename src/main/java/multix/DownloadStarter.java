/*
 * Normalizes the URL typed into the jet's field and reads a thread count. It then checks the
 * server's reply, following one redirect, and on 200 creates or empties the target file. Finally
 * it starts one RangeDownloader per thread, each fetching its own byte range and reporting to the
 * listener. Non-200 replies and exceptions are written to the shared log.
 */
package multix;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

final class DownloadStarter
  implements Runnable
{
  private final MultiJet listener;
  private final MultiJet jet;

  DownloadStarter(MultiJet jetRef, MultiJet listenerRef)
  {
    this.jet = jetRef;
    this.listener = listenerRef;
  }

  public final void run()
  {
    String address = MultiJet.getUrlField(this.jet).getString();

    String scheme = null;
    int pos = address.indexOf("://");
    if (pos == -1)
    {
      scheme = "http";
    }
    else
    {
      scheme = address.substring(0, pos);
      address = address.substring(pos + 3);
    }
    pos = address.indexOf("/");
    if (pos == -1)
    {
      address = new StringBuffer().append(scheme).append("://").append(address).append("/").toString();
    }
    else
    {
      String host = address.substring(0, pos);
      String rest = address.substring(pos + 1);
      String path = "";
      int k = rest.indexOf("?");
      if (k != -1)
      {
        path = rest.substring(0, k);
        rest = rest.substring(k);
      }
      String tail = rest;
      k = rest.indexOf("#");
      if (k != -1)
        tail = rest.substring(0, k);
      address = new StringBuffer().append(scheme).append("://").append(host).append("/").append(path).append(tail).toString();
    }
    String url = address;
    try
    {
      // A non-numeric count or one outside 1 to 16 falls back to 5 threads.
      MultiJet.setThreadCount(this.jet, Integer.parseInt(MultiJet.getThreadsField(this.jet).getString()));
      if ((MultiJet.getThreadCount(this.jet) > 16) || (MultiJet.getThreadCount(this.jet) < 1))
        MultiJet.setThreadCount(this.jet, 5);
    }
    catch (Exception e)
    {
      MultiJet.setThreadCount(this.jet, 5);
    }
    try
    {
      HttpConnection connection = MultiJet.openHeadConnection(this.jet, url);
      int responseCode = connection.getResponseCode();
      // одно перенаправление
      if ((responseCode == HttpConnection.HTTP_MOVED_TEMP) || (responseCode == HttpConnection.HTTP_MOVED_PERM) || (responseCode == HttpConnection.HTTP_SEE_OTHER) || (responseCode == HttpConnection.HTTP_TEMP_REDIRECT))
      {
        // Only one redirect is followed, and the Location value is used as given.
        url = connection.getHeaderField("Location");
        connection.close();
        connection = MultiJet.openHeadConnection(this.jet, url);
        responseCode = connection.getResponseCode();
      }
      if (responseCode == HttpConnection.HTTP_OK)
      {
        long length = connection.getLength();
        // Integer division leaves the remainder to the last part. For example 1000 bytes over 3
        // threads gives 333, so the ranges are 0-332, 333-665 and 666 to the end.
        long partSize = length / MultiJet.getThreadCount(this.jet);
        // A length the server does not give (-1) is fetched by one thread, from 0 to the end.
        if (length < 0)
          MultiJet.setThreadCount(this.jet, 1);
        connection.close();
        // The finished counter is zeroed before any part starts, so the listener counts
        // completions from zero.
        MultiJet.resetFinishedCount(this.jet, 0);
        // The query string is left out of the name.
        String name = url.indexOf('?') == -1 ? url : url.substring(0, url.indexOf('?'));
        int slash = name.lastIndexOf('/');
        String fileName = name.substring(slash + 1);
        // Names with separators, or made only of dots or %2e (including an empty name), are saved
        // as "default".
        if (!isPlainName(fileName))
          fileName = "default";
        String dir = MultiJet.getPathField(this.jet).getString();
        if (!dir.endsWith("/"))
          dir = dir + "/";
        String savePath = dir + fileName;
        MultiJet.setSavePath(this.jet, savePath);
        FileConnection file = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(MultiJet.getSavePath(this.jet)).toString());
        // An existing file is truncated so that bytes from an earlier, longer file do not remain
        // past the new data.
        if (file.exists())
          file.truncate(0L);
        else
          file.create();
        file.close();
        MultiJet.fLog.append(new StringBuffer().append("Размер файла: ").append(length).append(" байт.\n").append("Идёт закачка, подождите...\n").toString());
        for (int index = 0; index < MultiJet.getThreadCount(this.jet); index++)
        {
          // последний поток качает до конца файла
          long rangeEnd = index == MultiJet.getThreadCount(this.jet) - 1 ? -1L : (index + 1) * partSize - 1L;
          new RangeDownloader(url, index * partSize, rangeEnd, MultiJet.getSavePath(this.jet), this.listener).start();
        }
        return;
      }
      MultiJet.fLog.append(new StringBuffer().append("Сервер не вернул кода успешного выполнения запроса. Его ответ: ").append(responseCode).append("\n").toString());
    }
    catch (Exception e)
    {
      MultiJet.fLog.append(new StringBuffer().append("Произошла ошибка: ").append(e.getMessage()).append("\n").toString());
    }
  }

  /**
   * Returns false when the name holds a slash or backslash, raw or percent-encoded, or when every
   * character is a dot or "%2e", so "", ".." and "%2e%2e" all fail.
   */
  private static boolean isPlainName(String name)
  {
    String lower = name.toLowerCase();
    if ((lower.indexOf('/') != -1) || (lower.indexOf('\\') != -1) || (lower.indexOf("%2f") != -1) || (lower.indexOf("%5c") != -1))
      return false;
    int i = 0;
    while (i < lower.length())
    {
      if (lower.charAt(i) == '.')
        i++;
      else if (lower.startsWith("%2e", i))
        i += 3;
      else
        return true;
    }
    return false;
  }
}
