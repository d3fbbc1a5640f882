/*
 * Sends HTTP PUT and POST requests on AsyncTask worker threads through one shared Apache
 * DefaultHttpClient, which init must create before either send method is used. httpPut sends a
 * file's bytes with caller-supplied headers, and httpPost sends an optional JSON string with Basic
 * authorization and a Date header. Each task records the status code in the background. Then, in
 * onPostExecute, it calls onSuccess for a 2xx status or onFailure otherwise, followed by onFinish.
 */
package tormevan.api.amazonupload;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HTTPLoader {
	
	private static String TAG = "HTTPLoader";
	
	/**
	 * Shared by every task. It stays null until init runs, so a send before that throws inside the
	 * task's try and is reported as onFailure(-1).
	 */
	private static DefaultHttpClient client = null;
	
	/**
	 * Initializes the shared HTTP client once.
	 */
	public static void init(Context applicationContext) 
	{
		// Only the first call builds the client; later calls return at once.
		if (client == null)
		{
			BasicHttpParams params = new BasicHttpParams();
	    	
	        SchemeRegistry schemeRegistry = new SchemeRegistry();
	        schemeRegistry.register(
	                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	        
	        schemeRegistry.register(new Scheme("https", sf, 443));
	 
	        // The thread-safe connection manager lets tasks on separate worker threads share the
	        // one client.
	        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
	        
	        client = new DefaultHttpClient(cm, params);
	        
	        // The User-Agent names the Android release, manufacturer and device, and sits in the
	        // client params so every request carries it.
	        String useragent = String.format("ScanUploader/1.0 (Android %s) (%s %s) ScanUploader/1.0", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.DEVICE);
	
	        HttpProtocolParams.setUserAgent(client.getParams(), useragent);
	        
	        Log.v("USERAGENT", useragent);
		}
	}
	
	/**
	 * Sends a PUT request with the image file as body and the given headers.
	 * The listener receives the HTTP status code.
	 */
	public static void httpPut(String url, HashMap<String, String> httpHeaders, String imagePath, HTTPListener callback)
	{
    	// The task holds the listener, headers and path, while the URL goes to execute and arrives
    	// as arg[0] in doInBackground. AsyncTask requires execute to be called on the main thread.
    	PutTask task = new PutTask(callback, httpHeaders, imagePath);
    	task.execute(url);
	}
	
	/**
	 * Sends a POST request with a JSON body. The listener receives the response
	 * body and the HTTP status code.
	 */
	public static void httpPost(String url, String data, HTTPListener callback)
	{
    	// As with httpPut, the task holds the data and the URL goes to execute; null data gives a
    	// POST with no body.
    	HttpTask task = new HttpTask(data, callback);
    	task.execute(url);
	}

	/**
	 * Collects form fields as name-value pairs in insertion order; a repeated key adds another
	 * pair rather than replacing the first.
	 */
	static class PostData
	{
		public List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		public void add(String key, String content)
		{
			nameValuePairs.add(new BasicNameValuePair(key, content));	
		}
	}
	
	/**
	 * Sends a request to the server.
	 *
	 */
	private static class PutTask extends AsyncTask<String, Void, String> 
	{

		/**
		 * Header names and values from the caller, sent as given except for Host and
		 * Content-Length.
		 */
		HashMap<String, String> headers;
		
		String imagePath;
		/**
		 * Stays -1 unless a response arrives, so a failure before that reaches the listener as
		 * onFailure(-1).
		 */
		int statusCode = -1;
		HTTPListener listener = null;
		public PutTask(HTTPListener listener, HashMap<String, String> headers, String imagePath)
		{
			this.listener = listener;
			this.headers = headers;
			this.imagePath = imagePath;
		}

		@Override
		protected String doInBackground(String... arg) {
			String url = arg[0];
			String response = executeHttpPut(url);
			return response;
		}

		/**
		 * Returns null on every path, so onSuccess receives a null result and the outcome travels
		 * only in statusCode.
		 */
		private String executeHttpPut(String url) 
		{
			Log.v("PUT", "Send picture");

			StringBuffer sb = new StringBuffer("");
			try 
			{
			    HttpPut putmethod = new HttpPut(url);
			    
			    File f = new File(imagePath);
			    // The whole file is loaded into memory and sent as a byte-array body.
			    byte[] buffer = new byte[(int)f.length()];
			    
			    FileInputStream fileIn = new FileInputStream(f);
			    fileIn.read(buffer);
			    fileIn.close();
			    
			    putmethod.setEntity(new ByteArrayEntity(buffer));
			    
			    Iterator<String> it = headers.keySet().iterator();
			    
			    while (it.hasNext())
			    {
			    	String key = it.next();
			    	String value = headers.get(key);
			    
			    	//Host and content length are set automatically by HTTP client
			    	if (key.equalsIgnoreCase("HOST") || key.equalsIgnoreCase("Content-Length"))
			    		continue;
			    	
			    	// setHeader replaces any earlier value under the same name, and the skip above
			    	// matches names case-insensitively.
			    	putmethod.setHeader(key, value);
			    	
			    	Log.v("Header", key + " " + value);
			    }
			    
			   
			    HttpResponse response = client.execute(putmethod);
				// Set before the body is read, so an exception while reading still reports this
				// status rather than -1.
				statusCode = response.getStatusLine()
						.getStatusCode();
				HttpEntity entity = response.getEntity();

				// Reading the body to its end lets the connection manager reuse the connection.
				if (entity != null) {
					InputStream is = entity.getContent();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader in = new BufferedReader(isr);
					String line = null;
					String NL = System.getProperty("line.separator");

					while ((line = in.readLine()) != null) {
						sb.append(line).append(NL);
					}

					in.close();
				} else
					return null;

				return null;

			} catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			if (listener != null)
			{
				// Runs on the main thread after doInBackground. Any status from 200 to 299 counts
				// as success, so 204 goes to onSuccess, while 304 or -1 goes to onFailure.
				// onFinish follows either way.
				if (statusCode >= 200 && statusCode < 300)
					listener.onSuccess(result, statusCode);
				else
					listener.onFailure(statusCode);
				
				listener.onFinish();
			}
		}
		
	}
	
	/**
	 * Sends a request to the server.
	 *
	 */
	private static class HttpTask extends AsyncTask<String, Void, String> 
	{

		private String content = null;
		/**
		 * Set from the response, or to -1 by any exception in executeHttpPost, including one
		 * thrown while reading the body.
		 */
		private int statusCode;
		private HTTPListener listener = null;

		public HttpTask(String strData, HTTPListener listener) 
		{
			this.listener = listener;
			this.content = strData;
		}

		@Override
		protected String doInBackground(String... arg) {
			String url = arg[0];
			String response = executeHttpPost(url);
			return response;
		}

		/**
		 * Executes the POST request and returns the response body.
		 */
		public String executeHttpPost(String url) 
		{
			// Declared outside the try so that finally can close the reader if reading throws.
			BufferedReader in = null;
			StringBuffer sb = new StringBuffer("");
			Log.v(TAG, "Started");
			try 
			{
				Log.v("POST", "New Json post");
				HttpPost post = new HttpPost(url);

				// Without content, the POST has neither a body nor a Content-Type header.
				if (content != null)
				{
					Log.v("ENTITY", new StringEntity(content).toString());
					post.setEntity(new StringEntity(content));
					Log.v("Content", content);
					post.setHeader("Content-Type", "application/json");
				}
				
				Log.v("URL", url);
				
				String userName = "USERNAME";
				String password = "PASSWORD";
				String authStr = userName + ":" + password;
				// Basic credentials are the Base64 of user, colon and password. Base64.DEFAULT
				// ends its output with a newline, which the replaceAll strips so the header stays
				// on one line.
				String auth = "Basic " + Base64.encodeToString(authStr.getBytes(), Base64.DEFAULT).replaceAll("(?:\n|\r)+", "");

				post.setHeader("Authorization", auth);
				
				Date date = new Date();
				// English names and the GMT zone keep the Date header in HTTP date form whatever
				// the device locale and zone: weekday, two-digit day, month name, four-digit year
				// and 24-hour time, then " GMT".
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
		        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				String gmtTime = sdf.format(date) + " GMT";

				
				post.setHeader("Date", gmtTime);
				Log.v("Date", gmtTime);
				
				HttpResponse response = client.execute(post);
				statusCode = response.getStatusLine().getStatusCode();

				HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream is = entity.getContent();
					InputStreamReader isr = new InputStreamReader(is);
					in = new BufferedReader(isr);
					String line = null;
					String NL = System.getProperty("line.separator");

					// Each line gets the platform line separator appended, so a body of a,
					// newline, b comes back as a, separator, b, separator.
					while ((line = in.readLine()) != null) {
						sb.append(line).append(NL);
					}
					
					// Closed here and again in finally; a second close of a BufferedReader has no
					// effect.
					in.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				statusCode = -1;
			}finally
			{
				if (in != null)
				{
					try {
						in.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}


			Log.v(TAG, "response " + sb.toString());

			// After an exception, this is whatever body was read so far, possibly empty, paired
			// with status -1.
			return sb.toString();
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			if (listener != null)
			{
				// Same dispatch as PutTask, but here result carries the response body.
				if (statusCode >= 200 && statusCode < 300)
					listener.onSuccess(result, statusCode);
				else
					listener.onFailure(statusCode);
				
				listener.onFinish();
			}
		}
		
	}

}
