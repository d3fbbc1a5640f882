/*
 * Runs an HTTP server on a free loopback port for tests. One handler records every request in
 * requests, then replies with the first route, in insertion order, whose key prefixes "METHOD
 * /path", or with an empty 404. Tests register replies with answer, point the app at url(), read
 * back what was sent with find, and call stop at the end.
 */
package tormevan.android.sketchlens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** An HTTP server on 127.0.0.1 for tests: answers by "METHOD /path" prefix (first match), records every request. */
public class LocalServer {

	public static class Request {
		public String method, path;
		public Headers headers;
		public byte[] body;

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Handler threads add to this list while the test thread reads or clears it, so it is a
	 * copy-on-write list.
	 */
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	/**
	 * Insertion order decides which route wins when several keys prefix the same request; putting
	 * an existing key again keeps its old position.
	 */
	public final Map<String, Object[]> routes = Collections.synchronizedMap(new LinkedHashMap<String, Object[]>());
	private final HttpServer server;

	public LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Request r = new Request();
			r.method = exchange.getRequestMethod();
			r.path = exchange.getRequestURI().getRawPath();
			r.headers = exchange.getRequestHeaders();
			r.body = exchange.getRequestBody().readAllBytes();
			requests.add(r);
			Object[] reply = { 404, new byte[0] };
			// The loop runs over a snapshot, so a test adding or clearing routes meanwhile can't
			// break it. A short key such as "GET /" matches every GET, so it must be added after
			// the narrower keys it should not hide.
			for (Map.Entry<String, Object[]> route : new ArrayList<Map.Entry<String, Object[]>>(routes.entrySet()))
				if ((r.method + " " + r.path).startsWith(route.getKey())) {
					reply = route.getValue();
					break;
				}
			byte[] body = (byte[]) reply[1];
			// A length of -1 tells HttpServer there is no body; a positive length is sent as the
			// Content-Length.
			exchange.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void answer(String methodPath, int status, Object body) {
		// A String becomes UTF-8 bytes; any other body is stored as given and must be a byte[],
		// because the handler casts it.
		routes.put(methodPath, new Object[] { status, body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : body });
	}

	/** The first request whose "METHOD /path" starts with the given text, or null. */
	public Request find(String methodPath) {
		for (Request r : requests)
			if ((r.method + " " + r.path).startsWith(methodPath))
				return r;
		return null;
	}

	/** Waits up to 10 s for a background job, running the main looper's posts meanwhile. */
	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// The loop polls every 20 ms and fails the assertion once 10 s have passed. Idling the
		// Robolectric main looper lets callbacks posted by background threads run between polls.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public void stop() {
		server.stop(0);
	}
}
