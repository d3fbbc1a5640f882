/*
 * Runs the sharing queue against a local HTTP server that answers as Twitter does, and against
 * FacebookStandIn for Facebook. Each test starts the app, writes a small PNG, opens the share card
 * through SharingManager.showCard and clicks validate. waitFor then pumps the main looper until
 * the upload thread has emptied the queue. The server records each request's method, path,
 * Authorization header and body, and the tests search these for tokens, comments and image bytes.
 * Setting failing makes every answer a 500, which keeps the task queued and its file on disk.
 */
package com.example.testoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.standin.FacebookStandIn;
import com.neovisionaries.android.twitter.TwitterOAuthView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import tormevan.android.sketchlens.AppTestBase;
import tormevan.android.sketchlens.R;

public class SharingTest extends AppTestBase {

	private static HttpServer server;
	private static String base;
	/**
	 * Written by the server's thread and read by the test thread, hence a concurrent list.
	 */
	private static final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * volatile, so that the server thread sees a change made by a test.
	 */
	private static volatile boolean failing;
	private static final String STATUS = "{\"id\":1,\"text\":\"t\",\"created_at\":\"Mon Jan 01 00:00:00 +0000 2018\","
			+ "\"user\":{\"id\":1,\"screen_name\":\"u\",\"created_at\":\"Mon Jan 01 00:00:00 +0000 2018\"}}";

	private File photo;

	/** One local Twitter for the class; twitter4j's cached configuration is pointed at it. */
	@Before
	public void twitterServer() throws Exception {
		requests.clear();
		failing = false;
		// The server is created once per class and reused; requests and failing are reset before
		// each test.
		if (server == null) {
			// Port 0 lets the system pick a free port, which is read back into base.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				InputStream in = ex.getRequestBody();
				String path = ex.getRequestURI().getPath();
				// ISO-8859-1 maps each byte to one char, so the photo's raw bytes inside a
				// multipart body can be matched as a string.
				requests.add(ex.getRequestMethod() + " " + path + "\n" + ex.getRequestHeaders().getFirst("Authorization") + "\n" + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
				// Token paths answer with the form-encoded token pairs the tests expect, and
				// status paths with the JSON status; any other path gets an empty body and a 404.
				String body = path.endsWith("oauth/request_token") ? "oauth_token=rt&oauth_token_secret=rs&oauth_callback_confirmed=true"
						: path.endsWith("oauth/access_token") ? "oauth_token=at&oauth_token_secret=as&user_id=1&screen_name=u"
						: path.contains("/statuses/") ? STATUS : "";
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				// A length of -1 tells HttpServer there is no body, which is what the empty 404
				// answers need.
				ex.sendResponseHeaders(failing ? 500 : body.isEmpty() ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
				ex.getResponseBody().write(bytes);
				ex.close();
			});
			server.start();
			base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}
		// The setters of ConfigurationBase are not public, so reflection opens each one and points
		// it at the local server again before every test.
		Object conf = twitter4j.conf.ConfigurationContext.getInstance();
		// twitter4j also takes the JVM's http.proxyHost (surefire's closed proxy) as its own proxy.
		String[][] settings = { { "RestBaseURL", base + "1.1/" }, { "UploadBaseURL", base + "1.1/" },
				{ "OAuthRequestTokenURL", base + "oauth/request_token" }, { "OAuthAccessTokenURL", base + "oauth/access_token" },
				{ "OAuthAuthorizationURL", base + "oauth/authorize" }, { "OAuthAuthenticationURL", base + "oauth/authenticate" },
				{ "HttpProxyHost", "" } };
		for (String[] s : settings) {
			Method set = Class.forName("twitter4j.conf.ConfigurationBase").getDeclaredMethod("set" + s[0], String.class);
			set.setAccessible(true);
			set.invoke(conf, s[1]);
		}
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 10 s, idling the main looper each time so that runOnUiThread
		// posts from upload threads run; the final assert reports a timeout.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/** Starts the app and shows the share card of a PNG sketch written for the test. */
	private View showCard(int type) throws Exception {
		start();
		photo = new File(activity.getFilesDir(), "card.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff336699);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The miniature is an 8x6 scale of the 40x30 picture; only the path goes to the upload.
		SharingManager.showCard(type, photo.getPath(), Bitmap.createScaledBitmap(bitmap, 8, 6, true));
		return SharingManager.cardView;
	}

	private void share(View card, String comment) {
		((TextView) card.findViewById(R.id.share_text)).setText(comment);
		// performClick runs the validate listener synchronously, so tryConnect, queueing and the
		// thread start all happen before it returns.
		card.findViewById(R.id.share_validate).performClick();
	}

	private int statusPosts() {
		int n = 0;
		for (String r : requests)
			if (r.startsWith("POST /1.1/statuses/"))
				n++;
		return n;
	}

	/**
	 * Reads under syncObject, the lock that upload threads take in removeTask.
	 */
	private static boolean queueEmpty() {
		synchronized (SharingManager.syncObject) {
			return SharingManager.taskList.isEmpty();
		}
	}

	private void tokens(String token, String secret) {
		// Storing both tokens lets the tests skip the login.
		SharingManager.editor.putString("twitter_access_token", token).putString("twitter_access_secret", secret).commit();
	}

	@Test
	public void tweetPostsCommentAndImageThenLeavesQueue() throws Exception {
		View card = showCard(1);
		tokens("at", "as");
		share(card, "my sketch");
		// The card leaves the screen at once, before the upload finishes.
		assertNull(card.getParent());
		waitFor(() -> queueEmpty() && SharingManager.pref.getInt("mp_total_shares", 0) == 1);
		assertEquals(1, statusPosts());
		String post = requests.get(0);
		assertTrue(post.contains("oauth_token=\"at\""));
		assertTrue(post.contains("my sketch"));
		// The photo's bytes must appear unchanged in the posted body.
		assertTrue(post.contains(new String(Files.readAllBytes(photo.toPath()), StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void twitterLoginStoresTokensAndShowsCardAgain() throws Exception {
		View card = showCard(1);
		// With no tokens stored, validate hides the card and puts the login view on top of the
		// content.
		share(card, "hi");
		assertEquals(View.GONE, card.getVisibility());
		ViewGroup content = activity.findViewById(android.R.id.content);
		WebView login = (WebView) content.getChildAt(content.getChildCount() - 1);
		assertTrue(login instanceof TwitterOAuthView);
		// The login page loads with the request token rt that the server gave.
		waitFor(() -> (base + "oauth/authorize?oauth_token=rt").equals(shadowOf(login).getLastLoadedUrl()));

		// Simulates the redirect to the callback with the verifier. The item then exchanges it at
		// oauth/access_token, which is requests.get(1), and stores the tokens returned.
		shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, "http://www.callback.example?oauth_token=rt&oauth_verifier=v");
		waitFor(() -> card.getVisibility() == View.VISIBLE);
		assertEquals("at", SharingManager.pref.getString("twitter_access_token", null));
		assertEquals("as", SharingManager.pref.getString("twitter_access_secret", null));
		assertNull(login.getParent());
		assertTrue(requests.get(1).contains("oauth_verifier=v"));

		// The card is the same view, so a second click now uploads with the stored token.
		card.findViewById(R.id.share_validate).performClick();
		waitFor(() -> statusPosts() == 1 && queueEmpty());
		assertTrue(requests.get(2).contains("oauth_token=\"at\""));
	}

	@Test
	public void failedTweetStaysQueuedAndIsSentAtNextStart() throws Exception {
		// From here every server answer is a 500, so the post fails and the task stays queued.
		failing = true;
		View card = showCard(1);
		tokens("at", "as");
		share(card, "again");
		waitFor(() -> statusPosts() == 1);
		// Waits past the failed post, so that a late removeTask would show up as an empty queue.
		Thread.sleep(300);
		assertFalse(queueEmpty());
		assertTrue(activity.getFileStreamPath(".shares").isFile());

		failing = false;
		// A new start reads .shares and resends the task without any click; requests.get(1) is
		// that second post.
		start();
		waitFor(() -> statusPosts() == 2 && queueEmpty());
		assertTrue(requests.get(1).contains("again"));
		// Only the successful post is counted.
		assertEquals(1, SharingManager.pref.getInt("mp_total_shares", 0));
	}

	@Test
	public void facebookShareThroughStandInLeavesQueue() throws Exception {
		// Posts are counted from before, since FacebookStandIn.posts() may already hold entries
		// from earlier tests.
		int before = FacebookStandIn.posts().size();
		share(showCard(0), "on facebook");
		waitFor(() -> queueEmpty() && FacebookStandIn.posts().size() == before + 1);
		String[] post = FacebookStandIn.posts().get(before);
		// In each recorded post, entries 1 and 2 hold the photo path and the comment.
		assertEquals(photo.getPath(), post[1]);
		assertEquals("on facebook", post[2]);
		waitFor(() -> SharingManager.pref.getInt("mp_total_shares", 0) == 1);
	}

	@Test
	public void commentCounterShowsCharactersLeft() throws Exception {
		View card = showCard(1);
		TextView count = card.findViewById(R.id.share_count), text = card.findViewById(R.id.share_text);
		// The Twitter card starts at 120. Typing 5 characters leaves 115, and 130 characters are
		// cut to 120 by the length filter, leaving 0.
		assertEquals("120", count.getText().toString());
		text.setText("hello");
		assertEquals("115", count.getText().toString());
		text.setText(new String(new char[130]).replace('\0', 'x'));
		assertEquals(120, text.length());
		assertEquals("0", count.getText().toString());
	}
}
