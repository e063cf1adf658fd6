/*
 * Checks the HTTP helper threads against a JDK HttpServer on a free loopback port. Each test
 * starts a helper, waits for it, then drains the main looper so the handler copies every delivered
 * message's arg1/arg2 into args and its obj into objs, in delivery order. The server records each
 * request in lastRequest and answers by path: /missing with an empty 404, /fail with a JSON 500,
 * /upload with a JSON 200, anything else with "reply to" plus the URI. Tests assert on the
 * recorded messages, on lastRequest and on the files written.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTTP helpers against a local server: what reaches the handler, on success and on error. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	HttpServer server;
	String base;
	/**
	 * Written on the server's own thread and read on the test thread, so it is volatile.
	 */
	volatile String lastRequest;
	final List<int[]> args = new ArrayList<>();
	final List<Object> objs = new ArrayList<>();
	/**
	 * Bound to the main looper, so nothing reaches args or objs until the looper is idled; index i
	 * is the i-th message delivered.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			args.add(new int[] {msg.arg1, msg.arg2});
			objs.add(msg.obj);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back below to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Format the asserts rely on: method, URI and Content-Type on one line, then a newline
			// and the body as UTF-8, e.g. "POST /login application/x-www-form-urlencoded;
			// charset=UTF-8\nuser=a&op=reset".
			lastRequest = ex.getRequestMethod() + " " + ex.getRequestURI() + " "
					+ ex.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			if (path.equals("/missing"))
				reply(ex, 404, "");
			else if (path.equals("/fail"))
				reply(ex, 500, "{\"status\":\"ERROR\"}");
			else if (path.equals("/upload"))
				reply(ex, 200, "{\"status\":\"OK\",\"outputName\":\"run.gpx\",\"dataType\":\"db\"}");
			else
				reply(ex, 200, "reply to " + ex.getRequestURI());
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown
		// length.
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/**
	 * The join is capped at 10 s so a hung request cannot stall the run; the idle that follows
	 * delivers whatever the helper posted.
	 */
	void runAndDeliver(Thread request) throws Exception {
		request.start();
		request.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadsToFileAndReportsErrors() throws Exception {
		// The tiles/12 folders do not exist yet, so the read below passes only if the helper
		// creates them.
		String tile = tmp.getRoot() + "/tiles/12/tile.png";
		HttpGetToFile get = new HttpGetToFile(RuntimeEnvironment.getApplication(), handler, base + "/tile?z=12", tile);
		get.setarg(256);
		runAndDeliver(get);
		// arg1 echoes the setarg value and arg2 is 0 on success.
		assertArrayEquals(new int[] {256, 0}, args.get(0));
		HttpGetFileInfo info = (HttpGetFileInfo) objs.get(0);
		assertEquals(tile, info.outFileName);
		assertEquals(base + "/tile?z=12", info.urlAddress);
		assertEquals("reply to /tile?z=12", new String(Files.readAllBytes(new File(tile).toPath()), StandardCharsets.UTF_8));

		// A missing file: a non-zero code in arg2 and err, no file written, errorMsg tells why
		String missing = tmp.getRoot() + "/missing.db";
		get = new HttpGetToFile(RuntimeEnvironment.getApplication(), handler, base + "/missing", missing);
		get.setarg(322);
		runAndDeliver(get);
		assertEquals(322, args.get(1)[0]);
		// The status arrives negated: 404 becomes -404, in arg2 and in the info's err.
		assertEquals(-404, args.get(1)[1]);
		assertEquals(-404, ((HttpGetFileInfo) objs.get(1)).err);
		assertFalse(new File(missing).exists());
		assertTrue(HttpGetToFile.errorMsg.contains("404"));
	}

	@Test
	public void getAndPostStringsReachTheHandler() throws Exception {
		HttpGetToString get = new HttpGetToString(handler, base + "/route?from=a", 267);
		get.setarg(290);
		get.setType(3);
		// 1234567890123 is beyond the int range, so this shows the full long reaches the info
		// unchanged.
		get.setCallbackPtr(1234567890123L);
		runAndDeliver(get);
		assertArrayEquals(new int[] {290, 0}, args.get(0));
		HttpGetStringInfo info = (HttpGetStringInfo) objs.get(0);
		assertEquals("reply to /route?from=a", info.outString);
		assertEquals(267, info.idRef);
		assertEquals(3, info.type);
		assertEquals(1234567890123L, info.callbackPtr);
		assertEquals(base + "/route?from=a", info.urlAddress);

		HttpPostToString post = new HttpPostToString(handler, base + "/login", "user=a&op=reset", 0);
		post.setarg(296);
		runAndDeliver(post);
		assertArrayEquals(new int[] {296, 0}, args.get(1));
		// With no setContentType call, a post is sent as a UTF-8 URL-encoded form.
		assertEquals("POST /login application/x-www-form-urlencoded; charset=UTF-8\nuser=a&op=reset", lastRequest);
		assertEquals("reply to /login", ((HttpGetStringInfo) objs.get(1)).outString);

		// An error reply: a negative code, and the server's text for the message
		post = new HttpPostToString(handler, base + "/fail", "<xml/>", 0);
		post.setarg(291);
		post.setContentType("text/xml");
		runAndDeliver(post);
		// A 500 reply gives -500 in arg2, while the server's body is still delivered as outString.
		assertArrayEquals(new int[] {291, -500}, args.get(2));
		assertEquals("{\"status\":\"ERROR\"}", ((HttpGetStringInfo) objs.get(2)).outString);
		assertTrue(lastRequest.startsWith("POST /fail text/xml"));
	}

	@Test
	public void uploadsFileAsMultipartForm() throws Exception {
		File file = tmp.newFile("run.gpx");
		Files.write(file.toPath(), "<gpx>track</gpx>".getBytes(StandardCharsets.UTF_8));
		HttpPostToString post = new HttpPostToString(handler, base + "/upload", "app=Edition", 0);
		post.setarg(257);
		post.setFileName(file.getAbsolutePath());
		// Each setter below turns into one form part, checked in the loop after the request.
		post.setFileType("text/plain");
		post.setFileTitle("run.gpx");
		post.setDataType("db");
		post.setUserID("42");
		post.setUID("device-1");
		runAndDeliver(post);

		assertArrayEquals(new int[] {257, 0}, args.get(0));
		assertEquals("{\"status\":\"OK\",\"outputName\":\"run.gpx\",\"dataType\":\"db\"}", ((HttpGetStringInfo) objs.get(0)).outString);
		assertTrue(lastRequest.startsWith("POST /upload multipart/form-data; boundary="));
		// Multipart parts put a blank CRLF line between a part's headers and its value and end the
		// value with CRLF, so each expected string spells those out.
		for (String part : new String[] {"name=\"app\"\r\n\r\nEdition\r\n", "name=\"dataType\"\r\n\r\ndb\r\n",
				"name=\"userID\"\r\n\r\n42\r\n", "name=\"uid\"\r\n\r\ndevice-1\r\n",
				"name=\"file\"; filename=\"run.gpx\"\r\nContent-Type: text/plain\r\n\r\n<gpx>track</gpx>\r\n"})
			assertTrue(part, lastRequest.contains(part));

		// No server to answer: -1, with the reason as the text
		server.stop(0);
		// With the server stopped the connection fails: arg2 is -1 and outString is non-null,
		// carrying the reason.
		post = new HttpPostToString(handler, base + "/upload", "", 0);
		post.setarg(257);
		post.setFileName(file.getAbsolutePath());
		runAndDeliver(post);
		assertArrayEquals(new int[] {257, -1}, args.get(1));
		assertNotNull(((HttpGetStringInfo) objs.get(1)).outString);
	}
}
