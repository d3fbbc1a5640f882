/*
 * Checks UploadHelper.uploadImage against a LocalServer that stands in for the upload service.
 * upload.server points at its /v0/ path, a 20000-byte file is written to the cache dir, and the
 * POST to scans/ is answered with one target URL and its headers. The tests then inspect the
 * recorded POST and PUT, or the failure code reported when the PUT is refused.
 */
package tormevan.api.amazonupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tormevan.android.sketchlens.LocalServer;

/** The scan upload: POST of size and MD5 to scans/, then PUT of the file where the answer says. */
@RunWith(RobolectricTestRunner.class)
public class UploadHelperTest {

	LocalServer server;
	String saved;
	byte[] scan = new byte[20000];
	File file;
	/**
	 * A one-element array lets the anonymous listener set the value and the waiting lambda read
	 * it.
	 */
	final String[] heard = new String[1];

	@Before
	public void pointAtServer() throws Exception {
		server = new LocalServer();
		saved = System.getProperty("upload.server");
		System.setProperty("upload.server", server.url() + "/v0/");
		// The fixed seed gives the same 20000 bytes on every run.
		new Random(7).nextBytes(scan);
		file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scan.png");
		Files.write(file.toPath(), scan);
		// The answer is a JSON array with one target. Its headers include Host and Content-Length
		// values that the PUT must not carry.
		server.answer("POST /v0/scans/", 200, "[{\"url\":\"" + server.url() + "/bucket/scan.png?sig=1\",\"headers\":"
				+ "{\"Content-Type\":\"image/png\",\"X-Amz-Meta\":\"x\",\"Host\":\"evil\",\"Content-Length\":\"1\"}}]");
	}

	@After
	public void restoreServer() {
		server.stop();
		System.setProperty("upload.server", saved);
	}

	void upload() throws Exception {
		UploadHelper.uploadImage(RuntimeEnvironment.getApplication(), file.getPath(), new HTTPListener() {
			public void onSuccess(String result, int statusCode) {
				heard[0] = "success " + statusCode;
			}

			public void onFailure(int statusCode) {
				heard[0] = "failure " + statusCode;
			}

			public void onFinish() {
			}
		});
		// Returns once either callback has fired; onFinish is not waited for.
		LocalServer.waitFor("the listener", () -> heard[0] != null);
	}

	@Test
	public void uploadPostsSizeAndMd5ThenPutsTheFileWithTheAnsweredHeaders() throws Exception {
		server.answer("PUT /bucket/scan.png", 200, "");
		upload();
		assertEquals("success 200", heard[0]);

		// The POST body is a JSON array whose first object gives the file's length and its
		// Base64-encoded MD5 digest.
		JSONObject posted = new JSONArray(server.find("POST /v0/scans/").text()).getJSONObject(0);
		assertEquals(scan.length, posted.getLong("contentLength"));
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(scan)), posted.getString("md5Hash"));
		LocalServer.Request put = server.find("PUT /bucket/scan.png");
		assertArrayEquals(scan, put.body);
		assertEquals("image/png", put.headers.getFirst("Content-Type"));
		assertEquals("x", put.headers.getFirst("X-Amz-Meta"));
		assertEquals(server.url().substring(7), put.headers.getFirst("Host"));
		assertEquals("" + scan.length, put.headers.getFirst("Content-Length"));
	}

	@Test
	public void refusedPutIsReportedAsAFailure() throws Exception {
		server.answer("PUT /bucket/scan.png", 403, "<Error>AccessDenied</Error>");
		upload();
		// The 403 status of the PUT reaches onFailure unchanged.
		assertEquals("failure 403", heard[0]);
	}
}
