/*
 * Checks the game's HTTP calls against a local HttpServer. Its single handler picks the answer
 * from the request path and records, per path, the method, body, Cookie, User-Agent and Accept.
 * Each test gets a fresh server on a free port and a freshly launched game. g runs an engine call
 * on the game thread and waits for it to return before idling the main looper. Results are then
 * read from the engine callbacks with w, or from the recorded requests with until.
 */
package com.evriren;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
	static final Map<String, String> seen = new ConcurrentHashMap<>();
	HttpServer s;
	String u;
	GameActivity a;

	@Before
	public void up() throws Exception
	{
		seen.clear();
		s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			var h = x.getRequestHeaders();
			// An absent header shows up as null in the recorded text.
			seen.put(p, x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes()) + " " + h.getFirst("Cookie") + " " + h.getFirst("User-Agent") + " " + h.getFirst("Accept"));
			x.getResponseHeaders().add("Content-Type", "application/octet-stream");
			boolean big = p.equals("/big"), chunked = p.equals("/chunked"), huge = p.equals("/huge");
			if (!chunked)
				x.getResponseHeaders().add("Content-Length", "1234");
			// The length argument works like this: -1 sends no body, 0 switches to chunked, and
			// any other value is the exact length. The size path thus answers with only the
			// Content-Length of 1234. /cut declares 100000 bytes but writes 3, and /huge declares
			// 22000000 but writes 21500000, so both close short.
			x.sendResponseHeaders(p.equals("/send") ? 202 : 200, p.equals("/size") ? -1 : chunked ? 0 : huge ? 22000000 : big || p.equals("/cut") ? 100000 : 3);
			OutputStream o = x.getResponseBody();
			o.write(big || chunked ? new byte[40000] : huge ? new byte[21500000] : "res".getBytes());
			o.flush();
			if (big)
			{
				// /big sends 40000 bytes, pauses a second, then sends the other 60000, so
				// streaming is reported before the body ends.
				LockSupport.parkNanos(1000000000L);
				o.write(new byte[60000]);
			}
			x.close();
		});
		s.start();
		u = "http://127.0.0.1:" + s.getAddress().getPort();
		a = GameLauncher.start();
	}

	@After
	public void down() { s.stop(0); ShadowAMTRoot.reset(); }

	void g(Runnable r) throws Exception
	{
		// The latch makes sure the call has returned on the game thread before the test goes on,
		// within 5 seconds.
		CountDownLatch l = new CountDownLatch(1);
		a.runInGameThread(() -> { r.run(); l.countDown(); });
		assertTrue(l.await(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String w(String call) { return ShadowAMTRoot.waitFor(call, 5000); }

	void until(String p) throws Exception
	{
		for (int i = 0; i < 500 && !seen.containsKey(p); i++)
			Thread.sleep(10);
		assertNotNull(seen.get(p));
	}

	// Complete with data and progress; a stream stops when the engine answers false.
	@Test
	public void download() throws Exception
	{
		g(() -> AMTRoot.loadDataFromURLAsync(u + "/d", 1, 2, 0));
		assertEquals("onDownloadComplete(" + u + "/d, 1, res, 3)", w("onDownloadComplete"));
		assertTrue(ShadowAMTRoot.calls().contains("onDownloadProgress(" + u + "/d, 2, 100, 3)"));
		// With the streaming answer false, /big stops and completes with null data and size 0.
		// onDownloadStreaming's second argument is the 4 passed last.
		ShadowAMTRoot.streamingAnswer = false;
		g(() -> AMTRoot.loadDataFromURLAsync(u + "/big", 3, 0, 4));
		assertEquals("onDownloadComplete(" + u + "/big, 3, null, 0)", w("onDownloadComplete(" + u + "/big"));
		assertEquals(4, ShadowAMTRoot.last.get("onDownloadStreaming")[1]);
	}

	// Without a length the download reads to the end; one past 21 MB but cut short keeps progress within 100 and gives no data.
	@Test
	public void downloadOfUnknownOrLargeLength() throws Exception
	{
		g(() -> AMTRoot.loadDataFromURLAsync(u + "/chunked", 1, 0, 0));
		w("onDownloadComplete(" + u + "/chunked");
		assertEquals(40000, ShadowAMTRoot.last.get("onDownloadComplete")[3]);
		g(() -> AMTRoot.loadDataFromURLAsync(u + "/huge", 1, 2, 0));
		assertEquals("onDownloadComplete(" + u + "/huge, 1, null, 0)", w("onDownloadComplete(" + u + "/huge"));
		// The test expects the last progress to be 97; 21500000 of 22000000 bytes is about 97.7 %.
		assertEquals(97, ShadowAMTRoot.last.get("onDownloadProgress")[2]);
	}

	// A HEAD request gives the size.
	@Test
	public void dataSize() throws Exception
	{
		g(() -> AMTRoot.requestDataSizeFromURLAsync(u + "/size", 5));
		assertEquals("onRequestDataSizeComplete(" + u + "/size, 1234, 5)", w("onRequestDataSize"));
		// The size comes from the Content-Length header, since the HEAD answer has no body.
		assertTrue(seen.get("/size").startsWith("HEAD"));
	}

	// The bytes are POSTed; answer and status go to the engine.
	@Test
	public void send() throws Exception
	{
		g(() -> AMTRoot.sendDataAsync(u + "/send", "hi".getBytes(), 6));
		// A status of 202 shows the server's status is passed on, not fixed at 200.
		assertEquals("onSendComplete(res, 202, 6)", w("onSendComplete"));
		assertTrue(seen.get("/send").startsWith("POST hi "));
	}

	// Request only, or a viewer.
	@Test
	public void openURL() throws Exception
	{
		// true only sends the request and starts no viewer; false starts ACTION_VIEW on the URL.
		g(() -> AMTRoot.openURL(u + "/open", true));
		until("/open");
		g(() -> AMTRoot.openURL(u + "/view", false));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ACTION_VIEW, i.getAction());
		assertEquals(u + "/view", i.getDataString());
	}

	// A chooser for the message.
	@Test
	public void email() throws Exception
	{
		g(() -> AMTRoot.sendEmail("x@y.z", "S", "T"));
		Intent e = shadowOf(a).getNextStartedActivity();
		assertEquals(ACTION_CHOOSER, e.getAction());
		e = e.getParcelableExtra(EXTRA_INTENT);
		assertEquals("message/rfc822", e.getType());
		assertArrayEquals(new String[] { "x@y.z" }, e.getStringArrayExtra(EXTRA_EMAIL));
		assertEquals("S", e.getStringExtra(EXTRA_SUBJECT));
		assertEquals("T", e.getStringExtra(EXTRA_TEXT));
	}

	// Values and headers reach the server, the answer the engine; a cancelled one reports nothing.
	@Test
	public void gsRequest() throws Exception
	{
		g(() -> {
			AMTRoot.initGSRequest("ua", "acc");
			AMTRoot.setGSRequestCookie("c", "1");
			AMTRoot.makeGSRequest(u + "/x", "a|1", 7);
			AMTRoot.cancelGSRequest(u + "/x");
		});
		until("/x");
		// Fields go as name|value pairs and arrive as a form body, so a|1|b|2 becomes a=1&b=2,
		// sent with the cookie and both headers set earlier.
		g(() -> AMTRoot.makeGSRequest(u + "/g", "a|1|b|2", 8));
		assertEquals("onGSRequestResult(" + u + "/g, 8, 200, res, 3)", w("onGSRequestResult"));
		assertEquals("POST a=1&b=2 c=1 ua acc", seen.get("/g"));
		// the connection drops before the whole body has come
		g(() -> AMTRoot.makeGSRequest(u + "/cut", "a|1", 9));
		// The cut answer reports status 0 with no data and size 0.
		assertEquals("onGSRequestResult(" + u + "/cut, 9, 0, null, 0)", w("onGSRequestResult(" + u + "/cut"));
	}
}
