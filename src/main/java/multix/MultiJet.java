/*
 * A MIDlet that collects a URL, save directory, thread count and buffer size on a main form and,
 * on the download command, shows a fresh log form and runs DownloadTask on a new thread. That task
 * fills partCount, bufferSize, saveDir, fileName, pendingParts and threads, and its PartDownloader
 * threads report back through jetFinished. When the last part reports success, jetFinished joins
 * the .partN files into saveDir plus fileName. Cancel interrupts the stored part threads; OK
 * clears the URL and path fields and returns to the main form.
 */
package multix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MultiJet extends MIDlet implements CommandListener {
	/**
	 * Set in the constructor from the platform and locale system properties, each replaced by an
	 * empty string when absent, and sent by every getConnection call.
	 */
	public static String USERAGENT;
	TextField urlField;
	TextField pathField;
	TextField threadsField;
	TextField bufferField;
	private Form mainForm;
	Form logForm;
	private Command downloadCommand;
	private Command okCommand;
	private Command cancelCommand;
	private Command exitCommand;
	private Display display;
	/**
	 * Counts the parts still awaited; it is decremented only inside the synchronized jetFinished.
	 */
	int pendingParts;
	int partCount;
	int bufferSize;
	String saveDir;
	String fileName;
	Vector threads;
	public MultiJet() {
		String platform=System.getProperty("microedition.platform");
		String locale=System.getProperty("microedition.locale");
		USERAGENT = "MultiJet/0.0 (" + (platform==null?"":platform) + "; " + (locale==null?"":locale) + ")";
		downloadCommand = new Command("Загрузить!", Command.OK, 0);
		okCommand = new Command("ОК", Command.BACK, 0);
		cancelCommand = new Command("Отмена", Command.CANCEL, 0);
		exitCommand = new Command("Выход", Command.EXIT, 0);

		urlField = new TextField("Введите URL файла для загрузки", "", 2048, TextField.URL);
		pathField = new TextField("Введите путь, по которому будет загружаться файл", "c:/", 2048, TextField.URL);
		threadsField = new TextField("Количество потоков (макс. 8)", "2", 1, TextField.NUMERIC);
		bufferField = new TextField("Объём буфера на каждый поток (в килобайтах)", "32", 4, TextField.NUMERIC);

		mainForm = new Form("MultiJet v0.1 beta 1");
		mainForm.append(urlField);
		mainForm.append(pathField);
		mainForm.append(threadsField);
		mainForm.append(bufferField);
		mainForm.addCommand(downloadCommand);
		mainForm.addCommand(exitCommand);
		mainForm.setCommandListener(this);

		display = Display.getDisplay(this);
	}
	/**
	 * Offset -1 sends no Range header; otherwise length is the inclusive last byte, with 0 meaning
	 * an open end: offset 333 and length 665 give bytes=333-665, and offset 666 with length 0
	 * gives bytes=666-.
	 */
	public static HttpConnection getConnection(String uri, String method, long offset, long length) throws IOException {
		HttpConnection c = null;
		c = (HttpConnection)Connector.open(uri, Connector.READ);
		c.setRequestMethod(method);
		String host = null;
		int i, j;

		// check for in-URL host (to provide Host: header)
		i = uri.indexOf("/", uri.indexOf("://") + 3);
		host = uri.substring(uri.indexOf("://") + 3, i == -1 ? uri.length() : i);
		if((j = host.indexOf(':')) != -1) host = host.substring(0, j);
		if (host != null) c.setRequestProperty("Host", host);

		c.setRequestProperty("Accept", "*/*");
		c.setRequestProperty("User-Agent", USERAGENT);

		if (offset > -1) {
			String range = "bytes=" + offset + "-"  + (length == 0 ? "" : length + "");
			c.setRequestProperty("Range", range);
		}
		return c;
	}
	public void startApp() {
		display.setCurrent(mainForm);
	}
	public void pauseApp() {
	}
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
	public void commandAction(Command c, Displayable d) {
		if(c == downloadCommand) {
			logForm = new Form("Лог");
			logForm.addCommand(cancelCommand);
			logForm.addCommand(exitCommand);
			logForm.setCommandListener(this);
			display.setCurrent(logForm);
			new Thread(new DownloadTask(this, this)).start();
		} else if(c == cancelCommand) {
			// потоки могут ещё не быть созданы (например, сервер не ответил 200)
			if(threads != null) {
				for(int i=0; i<threads.size(); i++) {
					((PartDownloader)threads.elementAt(i)).interrupt();
				}
			}
		} else if(c == okCommand) {
			urlField.setString("");
			pathField.setString("");
			display.setCurrent(mainForm);
		} else if(c == exitCommand) {
			destroyApp(false);
		}
	}
	// Вызывается потоками PartDownloader: 0 - часть загружена, 1 - ошибка, 2 - сообщение
	public synchronized void jetFinished(int partnum, int result, String extra) {
		switch(result) {
		case 0:
			FileConnection file;
			pendingParts--;
			if(pendingParts == 0) { // больше не ждём
				logForm.removeCommand(cancelCommand);
				try {
					// Удаляем старый файл
					if((file = (FileConnection)Connector.open("file:///" + saveDir + fileName)).exists()) {
						file.delete();
					}
					file.close();
					FileConnection target = (FileConnection)Connector.open("file:///" + saveDir + fileName + ".part0");
					target.rename(fileName); // Переименовываем
					// A connection may go on working on the old name after a rename, so the
					// renamed file is opened anew. Writing starts at its current size, so the
					// later parts land after part 0.
					target.close();
					target = (FileConnection)Connector.open("file:///" + saveDir + fileName);
					OutputStream os = target.openOutputStream(target.fileSize());

					// Дописываем остальные части в конец первой
					for(int i=1; i<partCount; i++) {
						file = (FileConnection)Connector.open("file:///" + saveDir + fileName + ".part" + i);
						InputStream is = file.openInputStream();
						byte[] buffer = new byte[bufferSize];
						long eof = file.fileSize();
						int rc = 0;
						// Copies until offset reaches the part's size, advancing by each read's
						// count: a 70000-byte part with a 32768-byte buffer takes reads of 32768,
						// 32768 and 4464 bytes when each read fills the buffer.
						for(int offset = 0; offset < eof; offset += rc) {
							rc = is.read(buffer);
							os.write(buffer, 0, rc);
						}
						is.close();
						file.delete();
						file.close();
					}
					os.close();
					target.close();
					// сливание завершено
					logForm.append("Загрузка успешно завершена!\n");
				} catch(IOException e) {
					logForm.append("Произошла ошибка при склеивании файла: " + e.getMessage() + "\n");
				}
				// OK is offered after the join whether it succeeded or failed.
				logForm.addCommand(okCommand);
			} else {
				logForm.append("Поток #" + partnum + " выполнил задание.\n");
			}
			break;
		case 1:
			// A failure does not decrement pendingParts, so the join in case 0 never runs for this
			// download.
			logForm.append("Поток #" + partnum + " сообщил об ошибке: " + extra + "\nФайл будет загружен не полностью\n" +
					"Рекомендуется прервать загрузку");
			logForm.removeCommand(cancelCommand);
			logForm.addCommand(okCommand);
			break;
		case 2:
			logForm.append("Поток #" + partnum + " сообщает: " + extra + "\n");
			break;
		}
	}
}
