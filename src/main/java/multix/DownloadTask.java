/*
 * Starts a download off the UI thread: it normalizes the typed URL, clamps the thread count and
 * buffer size, and sends a HEAD request, following one redirect. On a 200 reply it splits the
 * reported length into ranges and starts one PartDownloader per range, each with a gauge on the
 * log form. It writes its settings into MultiJet fields that jetFinished later reads, so they are
 * all set before any part starts.
 */
package multix;

import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Gauge;

final class DownloadTask implements Runnable {
	/**
	 * Both hold a MultiJet: jet supplies the form fields and receives the settings, while callback
	 * goes to each PartDownloader for its reports. commandAction passes the same instance for
	 * both.
	 */
	private final MultiJet callback;
	private final MultiJet jet;
	DownloadTask(MultiJet j, MultiJet c) {
		jet = j;
		callback = c;
	}
	public final void run() {
		String input = jet.urlField.getString();
		// разбираем URI // начало
		String scheme, host, rest = "", path = "";
		int slash, ofs;
		if((ofs = input.indexOf("://")) == -1) {
			scheme = "http";
		} else {
			scheme = input.substring(0, ofs);
			input = input.substring(ofs + 3);
		}
		if((slash = input.indexOf("/")) == -1) {
			input = scheme + "://" + input + "/";
		} else {
			host = input.substring(0, slash);
			rest = input.substring(slash + 1);
			// Without a question mark, path stays empty and rest keeps the whole path, so the join
			// below still yields host/ followed by it.
			if((ofs = rest.indexOf("?")) != -1) {
				path = rest.substring(0, ofs);
				rest = rest.substring(ofs);
			}
			if((ofs = rest.indexOf("#")) != -1) {
				rest = rest.substring(0, ofs);
			}
			input = scheme + "://" + host + "/" + path + rest;
		}
		// конец разбора URI
		String workingURI = input;
		try {
			// A thread count outside 1 to 8, or text that does not parse, falls back to 2.
			jet.partCount = Integer.parseInt(jet.threadsField.getString());
			if(jet.partCount > 8 || jet.partCount < 1) jet.partCount = 2; // default value
		} catch(Exception e) {
			jet.partCount = 2;
		}
		try {
			// The buffer size is read in kilobytes; zero, negative or unparsable input gives 32.
			jet.bufferSize = Integer.parseInt(jet.bufferField.getString());
			if(jet.bufferSize < 1) jet.bufferSize = 32;
		} catch(Exception e) {
			jet.bufferSize = 32;
		}
		// Shifting by 10 multiplies by 1024, so 32 becomes 32768.
		jet.bufferSize <<= 10; // теперь jet.bufferSize указывает на количество байт, а не килобайт

		try {
			int rc;
			// Offset -1 makes getConnection send no Range header, so the HEAD reply carries the
			// full length.
			HttpConnection c = MultiJet.getConnection(workingURI, "HEAD", -1, 0);
			// Codes 301, 302, 303 and 307 lead to one more HEAD at the Location URI, and the
			// status of that second reply decides what follows.
			if((rc = c.getResponseCode()) == HttpConnection.HTTP_MOVED_TEMP
					|| rc == HttpConnection.HTTP_MOVED_PERM
					|| rc == HttpConnection.HTTP_SEE_OTHER || rc == HttpConnection.HTTP_TEMP_REDIRECT) {
				workingURI = c.getHeaderField("Location");
				c.close();
				c = MultiJet.getConnection(workingURI, "HEAD", -1, 0);
				rc = c.getResponseCode();
			}
			if (rc == HttpConnection.HTTP_OK) {
				// Every part gets total / partCount bytes, and the last part also takes the
				// remainder through an open end. For example, 1000 bytes in 3 parts gives 0-332,
				// 333-665, and 666 to the end. A size the server does not give (-1) is fetched as one
				// part, from 0 to the end.
				long total = c.getLength(), part = total / jet.partCount;
				if (total < 0) jet.partCount = 1;
				c.close();
				// pendingParts is set before any part starts, so a part that finishes at once
				// decrements the full count in jetFinished.
				jet.pendingParts = jet.partCount;
				//====== сохраняем
				// путь к каталогу:
				jet.saveDir = jet.pathField.getString();
				if (!jet.saveDir.endsWith("/")) jet.saveDir += "/";
				// имя файла (без строки запроса):
				jet.fileName = workingURI.indexOf('?') == -1 ? workingURI : workingURI.substring(0, workingURI.indexOf('?'));
				jet.fileName = jet.fileName.substring(jet.fileName.lastIndexOf('/') + 1);
				if(jet.fileName.equals("")) jet.fileName = "default";
				// ======================
				// Создание PartDownloader'ов (потоков закачки): //начало
				jet.threads = new Vector();
				jet.logForm.append("Размер файла: " + total + " байт.\n" +
						"Идёт загрузка, подождите...\n");
				// Each part is started as soon as it is built; part i covers i*part to
				// (i+1)*part-1, while the last is given end 0, which getConnection turns into an
				// open range such as bytes=666-.
				for(int i=0; i<jet.partCount; i++) {
					// Полоска прогресса для каждого потока:
					Gauge g = new Gauge("0 %", false, 100, 0);
					jet.logForm.append(g);
					// Поток закачки своей части файла:
					PartDownloader pd = new PartDownloader(workingURI, jet.bufferSize, i, i*part, (i==jet.partCount-1?0:(i+1)*part-1), jet.saveDir + jet.fileName, g, callback);
					// Kept in jet.threads so the cancel command can interrupt every started part.
					jet.threads.addElement(pd);
					pd.start();
				}
				// ======================
			} else {
				c.close();
				// Any status other than 200, including a second redirect, stops the download; the
				// code is printed with its standard reason phrase, or ??? when it is not in the
				// table.
				jet.logForm.append("Ответ сервера: " + (rc == 100 ? rc +  " Continue" :
					rc == 101 ? rc +  " Switching Protocols" :
						rc == 102 ? rc +  " Processing" :
							rc == 200 ? rc +  " OK" :
								rc == 201 ? rc +  " Created" :
									rc == 202 ? rc +  " Accepted" :
										rc == 203 ? rc +  " Non-Authoritative Information" :
											rc == 204 ? rc +  " No Content" :
												rc == 205 ? rc +  " Reset Content" :
													rc == 206 ? rc +  " Partial Content" :
														rc == 207 ? rc +  " Multi-Status" :
															rc == 226 ? rc +  " IM Used" :
																rc == 300 ? rc +  " Multiple Choices" :
																	rc == 301 ? rc +  " Moved Permanently" :
																		rc == 302 ? rc +  " Found" :
																			rc == 303 ? rc +  " See Other" :
																				rc == 304 ? rc +  " Not Modified" :
																					rc == 305 ? rc +  " Use Proxy" :
																						rc == 307 ? rc +  " Temporary Redirect" :
																							rc == 400 ? rc +  " Bad Request" :
																								rc == 401 ? rc +  " Unauthorized" :
																									rc == 402 ? rc +  " Payment Required" :
																										rc == 403 ? rc +  " Forbidden" :
																											rc == 404 ? rc +  " Not Found" :
																												rc == 405 ? rc +  " Method Not Allowed" :
																													rc == 406 ? rc +  " Not Acceptable" :
																														rc == 407 ? rc +  " Proxy Authentication Required" :
																															rc == 408 ? rc +  " Request Timeout" :
																																rc == 409 ? rc +  " Conflict" :
																																	rc == 410 ? rc +  " Gone" :
																																		rc == 411 ? rc +  " Length Required" :
																																			rc == 412 ? rc +  " Precondition Failed" :
																																				rc == 413 ? rc +  " Request Entity Too Large" :
																																					rc == 414 ? rc +  " Request-URI Too Long" :
																																						rc == 415 ? rc +  " Unsupported Media Type" :
																																							rc == 416 ? rc +  " Requested Range Not Satisfiable" :
																																								rc == 417 ? rc +  " Expectation Failed" :
																																									rc == 422 ? rc +  " Unprocessable Entity" :
																																										rc == 423 ? rc +  " Locked" :
																																											rc == 424 ? rc +  " Failed Dependency" :
																																												rc == 426 ? rc +  " Upgrade Required" :
																																													rc == 500 ? rc +  " Internal Server Error" :
																																														rc == 501 ? rc +  " Not Implemented" :
																																															rc == 502 ? rc +  " Bad Gateway" :
																																																rc == 503 ? rc +  " Service Unavailable" :
																																																	rc == 504 ? rc +  " Gateway Timeout" :
																																																		rc == 505 ? rc +  " HTTP Version Not Supported" :
																																																			rc == 506 ? rc +  " Variant Also Negotiates " :
																																																				rc == 507 ? rc +  " Insufficient Storage" :
																																																					rc == 510 ? rc +  " Not Extended" : rc + " ???") +
																																																						". загрузка невозможна\n");
			}
		} catch(Exception e) {
			// Any exception from parsing, connecting or starting parts is only logged; parts
			// already started keep running.
			jet.logForm.append("Произошла ошибка: " + e.getMessage() + "\n");
		}
	}
}
