/*
 * Runs the app's event runners through an EventManager against an HttpServer on loopback. The
 * server's handler records the path, Content-Type and body of each request and answers with
 * mReply. setUp reuses or registers the CommonParams manager and points VideoBack's app URL at the
 * server; tearDown undoes all three. Each test sets the reply, or stops the server, before running
 * one event, then checks the Event's outcome and what the server captured. The capture fields are
 * volatile because the handler runs on the server's dispatcher thread while the test thread reads
 * them.
 */
package com.garbenor.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.StringIdException;
import com.garbenor.core.XApplication;
import com.garbenor.video.R;
import com.garbenor.waiqing.vedioback.http.AddTenxunLive;
import com.garbenor.waiqing.vedioback.http.GetVedioLiveDetail;
import com.garbenor.waiqing.vedioback.http.VideoBack;
import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * doPost of the app's runners against a backend started here on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class XHttpRunnerTest {

	/** An app manager adding a common param; managers stay for the process, so it is switched off after each test. */
	static class CommonParams implements HttpCommonParamsIntercepter {
		/**
		 * Volatile because the test thread writes it and the request may be built on another
		 * thread.
		 */
		volatile boolean mActive;

		@Override
		public String onInterceptAddCommonParams(Event e, String url, RequestParams param) {
			// When inactive the request is left untouched; the url is returned unchanged in both
			// cases.
			if (mActive) {
				param.add("com_id", "c1");
			}
			return url;
		}
	}

	private HttpServer mServer;
	private CommonParams mCommonParams;
	private final EventManager mEventManager = new EventManager();
	private volatile String mPath;
	private volatile String mContentType;
	private volatile String mBody;
	private volatile String mReply;

	@Before
	public void setUp() throws IOException {
		// Keeps the last CommonParams already registered, so later setups reuse one instance
		// instead of adding another manager each time.
		for (CommonParams p : XApplication.getManagers(CommonParams.class)) {
			mCommonParams = p;
		}
		if (mCommonParams == null) {
			mCommonParams = new CommonParams();
			XApplication.addManager(mCommonParams);
		}
		mCommonParams.mActive = true;

		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 lets the system pick a free port; the real port is read back from getAddress()
		// below.
		mServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		// The "/" context matches every request path, so whatever path the runner posts to is
		// captured.
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				mPath = exchange.getRequestURI().getPath();
				mContentType = exchange.getRequestHeaders().getFirst("Content-Type");
				mBody = read(exchange.getRequestBody());
				// mReply must be set before the request arrives; the refused-connection test never
				// sets it, since its server is stopped first.
				byte[] reply = mReply.getBytes("UTF-8");
				// The length is known up front, so the reply goes out with a fixed Content-Length.
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream os = exchange.getResponseBody();
				os.write(reply);
				os.close();
			}
		});
		mServer.start();
		// Uses the host address and the port actually bound, so every runner URL built from the
		// app URL reaches this server.
		VideoBack.setAPPURL("http://" + loopback.getHostAddress() + ":" + mServer.getAddress().getPort());
	}

	@After
	public void tearDown() {
		mCommonParams.mActive = false;
		mServer.stop(0);
		VideoBack.setAPPURL("");
	}

	@Test
	public void postSendsTheParamsUrlEncodedWithTheCommonParams() throws Exception {
		// ok 1 marks success; the test expects the id value to become the event's first return
		// param.
		mReply = "{\"ok\":1,\"id\":\"42\"}";
		mEventManager.registerEventRunner(VideoBack.getAddLive(), new AddTenxunLive());
		HashMap<String, String> map = new HashMap<String, String>();
		// The space, '&' and '=' must be percent-encoded in the body, or decodeForm would split
		// this value into extra pairs.
		map.put("title", "a b&c=d");
		// A non-ASCII value checks that the form body is encoded as UTF-8.
		map.put("name", "\u5f20\u4e09");

		Event event = mEventManager.runEvent(VideoBack.getAddLive(), map);

		assertTrue(event.isSuccess());
		assertEquals("42", event.getReturnParamAtIndex(0));
		// The captured path equals getAddLive(), so the runner posts to the app URL followed by
		// that value.
		assertEquals(VideoBack.getAddLive(), mPath);
		assertTrue(mContentType, mContentType.startsWith("application/x-www-form-urlencoded"));
		// Expected body: the caller's params plus com_id=c1 added by the active interceptor.
		Map<String, String> expected = new HashMap<String, String>(map);
		expected.put("com_id", "c1");
		assertEquals(expected, decodeForm(mBody));
	}

	@Test
	public void replyWithOkZeroFailsWithTheErrorText() {
		// ok 0 with an error text: the event should fail with an XHttpException whose message is
		// that text.
		mReply = "{\"ok\":0,\"error\":\"x\"}";
		mEventManager.registerEventRunner(VideoBack.getVideoDetail(), new GetVedioLiveDetail());

		Event event = mEventManager.runEvent(VideoBack.getVideoDetail(), "room1");

		assertFalse(event.isSuccess());
		assertTrue(event.getFailException() instanceof XHttpException);
		assertEquals("x", event.getFailMessage());
	}

	@Test
	public void refusedConnectionFailsWithTheDisconnectText() {
		// With the server stopped, nothing listens on the port, so the runner's connection is
		// refused.
		mServer.stop(0);
		mEventManager.registerEventRunner(VideoBack.getVideoDetail(), new GetVedioLiveDetail());

		Event event = mEventManager.runEvent(VideoBack.getVideoDetail(), "room1");

		assertFalse(event.isSuccess());
		assertTrue(event.getFailException() instanceof StringIdException);
		assertEquals(R.string.toast_disconnect,
				((StringIdException) event.getFailException()).getStringId());
	}

	/**
	 * Splits on '&', then each pair at its first '=', and URL-decodes both sides as UTF-8; for
	 * example "title=a+b%26c%3Dd" gives title -> "a b&c=d". A pair without '=' makes indexOf
	 * return -1, and substring then throws.
	 */
	private static Map<String, String> decodeForm(String body) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
					URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1, then decodes all the bytes at
	 * once as UTF-8.
	 */
	private static String read(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			bos.write(buffer, 0, n);
		}
		return bos.toString("UTF-8");
	}
}
