/*
 * Starts the MultiJet MIDlet in headless MicroEmulator before each test and drives its main form
 * through DisplayAccess. Each test sets the text fields, fires commands by label, and then checks
 * the form's log text, gauge labels and command set, or the bytes saved under the emulated c:
 * drive, against DATA. A local HttpServer is started once per class and serves the paths listed in
 * the class comment. Static counters shared with the server let tests see what it actually sent.
 * Results show up asynchronously, so every check polls through waitFor.
 */
package multix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the real MultiJet in MicroEmulator, headless, against a small HTTP server on 127.0.0.1.
 * Paths: /files/ serves DATA with HEAD and Range; /redirect/ answers 302 (or the code in its query)
 * to /files/; /cut/ cuts its first ranged answer off halfway, /broken/ every one; /nolength/
 * answers without Content-Length; /fail/ answers ranged GETs with 500; /slow/ sends 1000 bytes
 * every 50 ms; anything else is 404.
 */
public class MultiJetTest {
	/**
	 * Filled once from a Random seeded with 7, so every run serves the same bytes, and each saved
	 * file is compared with it byte for byte.
	 */
	static final byte[] DATA = new byte[100001];
	/**
	 * home is a temporary directory used as user.home, and drive is the emulated c: root inside it
	 * where downloaded files land.
	 */
	static File home, drive;
	static HttpServer server;
	static String base;
	/**
	 * cuts lets /cut/ break only the first ranged answer and is reset before each test.
	 * slowRequests and slowSent count only /slow/ traffic and are reset by the test that reads
	 * them.
	 */
	static final AtomicInteger cuts = new AtomicInteger(), slowRequests = new AtomicInteger(), slowSent = new AtomicInteger();
	DisplayAccess display;

	@BeforeClass
	public static void startServer() throws Exception {
		new Random(7).nextBytes(DATA);
		home = Files.createTempDirectory("multijet-home").toFile();
		// Set before MicroEmulator starts, so its filesystem folder is created under the temporary
		// home and not in the real one.
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		drive = new File(home, ".microemulator/filesystem/c:");
		drive.mkdirs();
		// Port 0 lets the system choose a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", MultiJetTest::serve);
		// A cached pool serves the parallel ranged requests of several parts at once; without an
		// executor, exchanges run one after another on the dispatcher thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	static void serve(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		String range = x.getRequestHeaders().getFirst("Range");
		boolean head = x.getRequestMethod().equals("HEAD");
		if (path.startsWith("/redirect/")) {
			x.getResponseHeaders().set("Location", base + "/files/data.bin");
			String code = x.getRequestURI().getQuery();
			// The query, if present, becomes the status code, so ?307 answers 307. A length of -1
			// sends headers with no body.
			x.sendResponseHeaders(code == null ? 302 : Integer.parseInt(code), -1);
		} else if (!path.matches("/(files|cut|broken|nolength|fail|slow)/data\\.bin")) {
			x.sendResponseHeaders(404, -1);
		} else if (head) {
			if (!path.startsWith("/nolength/")) x.getResponseHeaders().set("Content-Length", "" + DATA.length);
			x.sendResponseHeaders(200, -1);
		} else if (path.startsWith("/fail/")) {
			x.sendResponseHeaders(500, -1);
		} else {
			// Parses "bytes=from-to" or the open-ended "bytes=from-". For "bytes=50000-" the end
			// is 100000, the length is 50001 and Content-Range reads "bytes 50000-100000/100001".
			Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
			m.matches();
			int from = Integer.parseInt(m.group(1));
			int to = m.group(2).isEmpty() ? DATA.length - 1 : Integer.parseInt(m.group(2));
			int length = to - from + 1;
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + DATA.length);
			if (path.startsWith("/slow/")) {
				slowRequests.incrementAndGet();
				// without it the JDK under MicroEmulator drains a closed keep-alive response in the background
				x.getResponseHeaders().set("Connection", "close");
			}
			// A length of 0 makes the server use chunked encoding, so /nolength/ answers carry no
			// Content-Length.
			x.sendResponseHeaders(206, path.startsWith("/nolength/") ? 0 : length);
			OutputStream out = x.getResponseBody();
			// && binds tighter than ||, so /broken/ always cuts while /cut/ cuts only while the
			// counter is still 0. Only half the range is written (50000 of 100001 bytes for a
			// whole-file range) before the exchange closes.
			if (path.startsWith("/broken/") || path.startsWith("/cut/") && cuts.getAndIncrement() == 0) {
				out.write(DATA, from, length / 2);
				out.flush();
				x.close();
				return;
			}
			// Writes 1000-byte slices with a shorter last slice; a length of 50001 ends with a
			// 1-byte slice.
			for (int sent = 0; sent < length; sent += 1000) {
				int n = Math.min(1000, length - sent);
				out.write(DATA, from + sent, n);
				// Flushing each slice and sleeping 50 ms paces /slow/ at 1000 bytes per 50 ms, and
				// slowSent counts what actually left the server.
				if (path.startsWith("/slow/")) {
					out.flush();
					slowSent.addAndGet(n);
					sleep(50);
				}
			}
		}
		x.close();
	}

	@Before
	public void startMidlet() throws Exception {
		// Clearing the drive means drive.list() counts only what the current test saved.
		for (File f : drive.listFiles()) f.delete();
		cuts.set(0);
		// Loads multix.MultiJet through the system class loader, with MicroEmulator's file system
		// implementation backing the c: drive.
		Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "multix.MultiJet"});
		display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
		waitFor(() -> display.getCurrent() != null);
	}

	@Test
	public void startShowsTheMainForm() {
		Form form = (Form) display.getCurrent();
		// Indices used throughout: field 0 takes the URL, 1 starts as "c:/", 2 takes the part
		// count and 3 the buffer size in KB.
		assertEquals(4, form.size());
		for (int i = 0; i < 4; i++) assertTrue(form.get(i) instanceof TextField);
		assertEquals("c:/", field(1).getString());
		assertTrue(command("Загрузить!") != null && command("Выход") != null);
	}

	@Test
	public void downloadsInThreePartsAfterRedirect() throws Exception {
		// Goes through a 302 to /files/, downloads in three parts, must end the log with the
		// success line and leave exactly one file.
		downloadsWhole(base + "/redirect/data.bin", "3");
		assertTrue(log().endsWith("Загрузка успешно завершена!\n"));
		assertEquals(1, drive.list().length);
	}

	@Test
	public void followsATemporaryRedirect() throws Exception {
		downloadsWhole(base + "/redirect/data.bin?307", "1");
	}

	@Test
	public void leavesTheQueryOutOfTheFileName() throws Exception {
		downloadsWhole(base + "/files/data.bin?v=1", "2");
	}

	@Test
	public void downloadsAFileOfUnknownLength() throws Exception {
		downloadsWhole(base + "/nolength/data.bin", "2");
	}

	@Test
	public void resumesAfterABrokenConnection() throws Exception {
		// The first ranged answer is cut off halfway, yet the file must still match DATA, and the
		// log must show the message from part #0.
		downloadsWhole(base + "/cut/data.bin", "1");
		assertTrue(log().contains("Поток #0 сообщает: "));
	}

	@Test
	public void failedResumeStopsItsProgressTimer() throws Exception {
		// java.util.Timer threads are named "Timer-N", so after the error the count must drop back
		// to its earlier value.
		long timers = timerThreads();
		download(base + "/broken/data.bin", "1", "32");
		waitForLog("сообщил об ошибке");
		waitFor(() -> timerThreads() == timers);
	}

	@Test
	public void missingFileIsNotDownloaded() throws Exception {
		download(base + "/none/data.bin", "2", "32");
		waitForLog("404 Not Found. загрузка невозможна");
		assertEquals(0, drive.list().length);
	}

	@Test
	public void emptyUrlReportsAnError() throws Exception {
		download("", "2", "32");
		waitForLog("Произошла ошибка");
	}

	@Test
	public void failingPartOffersOkInsteadOfCancel() throws Exception {
		download(base + "/fail/data.bin", "2", "32");
		waitForLog("сообщил об ошибке");
		// Once a part fails, the command set must switch to the OK label with the cancel label
		// gone.
		waitFor(() -> command("ОК") != null);
		assertEquals(null, command("Отмена"));
	}

	@Test
	public void okClearsTheFormAfterADownload() throws Exception {
		Form main = (Form) display.getCurrent();
		download(base + "/files/data.bin", "1", "32");
		waitForLog("Загрузка успешно завершена!");
		fire("ОК");
		waitFor(() -> display.getCurrent() == main);
		assertEquals("", field(0).getString());
		assertEquals("", field(1).getString());
	}

	@Test
	public void cancelStopsEveryPart() throws Exception {
		slowRequests.set(0);
		slowSent.set(0);
		// Two parts with a 1 KB buffer over /slow/ keep the transfer running long enough to cancel
		// it.
		download(base + "/slow/data.bin", "2", "1");
		// Waits until a gauge label shows percent progress, so both requests are under way before
		// cancelling.
		waitFor(() -> gaugeLabels().matches("(?s).*\\d+ % \\(\\d+ из \\d+ Б\\).*"));
		fire("Отмена");
		int requests = slowRequests.get();
		// Splitting with limit -1 gives 3 pieces for two occurrences, meaning both parts reported
		// an error.
		waitFor(() -> log().split("сообщил об ошибке", -1).length == 3);
		assertTrue(command("ОК") != null);
		// After 500 ms more, there must be no success line, no request newer than the cancel, and
		// fewer bytes sent than DATA holds.
		sleep(500);
		assertFalse(log().contains("Загрузка успешно завершена!"));
		assertEquals(requests, slowRequests.get());
		assertTrue(slowSent.get() < DATA.length);
	}

	@Test
	public void exitEndsTheMidlet() {
		fire("Выход");
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	void download(String url, String parts, String bufferKb) {
		field(0).setString(url);
		field(2).setString(parts);
		field(3).setString(bufferKb);
		fire("Загрузить!");
	}

	void downloadsWhole(String url, String parts) throws IOException {
		download(url, parts, "32");
		waitForLog("Загрузка успешно завершена!");
		assertArrayEquals(DATA, Files.readAllBytes(new File(drive, "data.bin").toPath()));
	}

	TextField field(int index) {
		// Reads from the current displayable, so it is valid only while the main form is shown.
		return (TextField) ((Form) display.getCurrent()).get(index);
	}

	Command command(String label) {
		// Searches the current screen's commands by label and returns null when none matches.
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) ui).getCommand();
			if (c.getLabel().equals(label)) return c;
		}
		return null;
	}

	void fire(String label) {
		display.commandAction(command(label), display.getCurrent());
	}

	String log() {
		return items(false);
	}

	String gaugeLabels() {
		return items(true);
	}

	/**
	 * Gauge labels are joined one per line, while StringItem texts are concatenated without a
	 * separator.
	 */
	String items(boolean gauges) {
		Form form = (Form) display.getCurrent();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			if (gauges && item instanceof Gauge) text.append(item.getLabel()).append('\n');
			if (!gauges && item instanceof StringItem) text.append(((StringItem) item).getText());
		}
		return text.toString();
	}

	void waitForLog(String text) {
		waitFor(() -> log().contains(text));
	}

	static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls every 50 ms and fails with "timed out" once 20 seconds have passed without the
		// condition holding.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); sleep(50)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Rethrown unchecked so waitFor loops and the server handler need not declare
			// InterruptedException.
			throw new RuntimeException(e);
		}
	}
}
