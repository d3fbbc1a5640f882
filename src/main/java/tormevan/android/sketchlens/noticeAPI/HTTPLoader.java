/*
 * Runs HTTP requests off the UI thread through one shared Apache client and hands each result to
 * an HTTPListener on the UI thread. init must be called first to build the client. After that,
 * each httpGet or httpPost creates an AsyncTask that chooses GET or POST from what it was given,
 * reads the whole body as text and reports success for status codes 200 to 299. A GET carries the
 * profile last passed to the three-argument httpGet, which is kept in a static field shared by all
 * later GETs.
 */
package tormevan.android.sketchlens.noticeAPI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class HTTPLoader {

	/**
	 * Built once by init and shared by every task; the thread-safe connection manager lets several
	 * tasks use it at the same time.
	 */
	private static DefaultHttpClient client = null;

	/* Post data */
	static class PostData {
		/**
		 * Form fields in the order they were added, sent as a URL-encoded POST body.
		 */
		public List<NameValuePair> nameValuePairs;

		PostData() {
			nameValuePairs = new ArrayList<NameValuePair>();
		}

		public void add(String name, String value) {
			nameValuePairs.add(new BasicNameValuePair(name, value));
		}
	}

	private static String TAG = "HTTPLoader";
	private static SharedPreferences pref;
	/**
	 * Set by httpGet(url, params, listener) and never cleared, so a later two-argument httpGet
	 * still sends the last profile given.
	 */
	static JSONObject params;

	private static class GetTask extends AsyncTask<String, Void, String> {

		/**
		 * Stays 0 until a response arrives and is set to -1 when the request throws, so
		 * onPostExecute then reports failure.
		 */
		private int statusCode;
		private HTTPListener listener;
		private PostData data = null;
		private String content = null;
		// The profile is taken when the task is made, so tasks running at once keep their own.
		private JSONObject profile = params;

		public GetTask(HTTPListener listener) {
			super();
			this.listener = listener;
		}

		public GetTask(PostData data, HTTPListener listener) {
			super();
			this.listener = listener;
			this.data = data;
		}

		public GetTask(String content, HTTPListener listener) {
			super();
			this.listener = listener;
			this.content = content;
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs on a worker thread; only the first argument is used, as the URL.
			String url = params[0];
			String result = executeHttpGet(url);
			return result;
		}

		@Override
		protected void onPostExecute(String s) {
			// Runs on the UI thread after doInBackground, and onFinish always follows the success
			// or failure call; for example 204 reaches onSuccess with an empty body, while 404 and
			// -1 reach onFailure.
			if(listener != null) {
				if(statusCode >= 200 && statusCode < 300) {
					listener.onSuccess(s, statusCode);
				}
				else {
					listener.onFailure(statusCode);
				}
				listener.onFinish();
			}
		}

		/**
		 * Performs a GET request, or a POST request when post data or
		 * content is set. It returns response content.
		 * 
		 * @param url
		 * @return
		 */
		public String executeHttpGet(String url) {
			BufferedReader in = null;
			StringBuffer sb = new StringBuffer("");
			try {
				Log.v(TAG, "Started");

				HttpRequestBase request;
				if(data != null || content != null) { request = new HttpPost(url); }
				else { request = new HttpGet(); }
				
				if(data == null && content == null) {
					request.setURI(new URI(url));

					JSONObject postUserProfile = profile;
					if (postUserProfile == null) {
						postUserProfile = new JSONObject();
					}
					// The profile is wrapped under a count key: params {"a":1} gives the header
					// {"count":{"a":1}}, and no profile gives {"count":{}}.
					JSONObject userTemp = new JSONObject();
					userTemp.put("count", postUserProfile);
					String userProfile = userTemp.toString();
					request.setHeader("X-User-Profile", userProfile);
					Log.v("UserProfile", userProfile);
				} else {
			        // A string body is sent as JSON; otherwise the form pairs are URL-encoded.
			        if(content != null) {
			        	request.setHeader("Content-Type", "application/json");
			        	StringEntity se = new StringEntity(content);
			        	((HttpPost)request).setEntity(se);
			        }
			        else {
				        // Added parameters
						((HttpPost)request).setEntity(new UrlEncodedFormEntity(data.nameValuePairs));
			        }
				}
				
				
				
				// If init was never called, the client is null; the exception this raises is
				// caught below and reported as status -1.
				HttpResponse response = client.execute(request);
				statusCode = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream inputStream = entity.getContent();
					in = new BufferedReader(new InputStreamReader(inputStream));
					String line = "";
					String NL = System.getProperty("line.separator");
					// A line separator is appended after every line, so a non-empty body always
					// ends with one even if the server sent none.
					while ((line = in.readLine()) != null) {
						sb.append(line + NL);
					}
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, such as a bad URL or a JSON error, becomes -1; whatever had been
				// read so far is still returned.
				statusCode = -1;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			String result = sb.toString();
			Log.v(TAG, "response " + result);
			return result;
		}

	}

	/**
	 * Init internal default HttpClient
	 */
	public static void init(Context context) {
		// Only the first call has effect; later calls keep the first client and its user agent, so
		// NoticeAPIHelper.userAgent must be set before the first call.
		if (client == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(context);
			BasicHttpParams params = new BasicHttpParams();
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
			ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
			client = new DefaultHttpClient(cm, params);

			String userAgent = NoticeAPIHelper.userAgent;
			HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
			Log.v("USERAGENT", userAgent);

		}
	}

	@SuppressLint("NewApi")
	public static void httpPost(String url, PostData data, HTTPListener listener) {
		GetTask task = new GetTask(data, listener);
		// From Honeycomb on, execute runs tasks one after another, while the thread pool executor
		// lets requests overlap.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} else {
			task.execute(url);
		}
	}

	@SuppressLint("NewApi")
	public static void httpPost(String url, String content, HTTPListener listener) {
		// Same dispatch as the form version, with the string sent as a JSON body.
		GetTask task = new GetTask(content, listener);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} else {
			task.execute(url);
		}
	}
	
	@SuppressLint("NewApi")
	public static void httpGet(String url, HTTPListener listener) {
		// A GET that sends whatever profile is currently stored in params.
		GetTask task = new GetTask(listener);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} else {
			task.execute(url);
		}
	}

	public static void httpGet(String url, JSONObject params, HTTPListener listener) {
		// Must be stored before the task is built, because GetTask copies params when it is
		// constructed; changing params afterwards does not affect this request.
		HTTPLoader.params = params;
		httpGet(url, listener);
	}
}
