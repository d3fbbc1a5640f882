/*
 * Uploads an image in two requests. First, a JSON POST to scans/ describes the file by its length
 * and Base64 MD5; then the file is PUT to the URL and headers that the POST reply returns.
 * uploadImage stores the path and the caller's listener in static fields and starts the POST with
 * postScanListener. Its onSuccess parses the reply, stores the URL in imageURL and starts the PUT
 * through putPicture. The caller's listener hears the PUT's outcome, or a failure if the POST
 * fails or its reply cannot be parsed. Because this state is static, a second upload started
 * before the first POST returns replaces it.
 */
package tormevan.api.amazonupload;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadHelper {

	private static final String BASE_URL = "https://uploads.example/v0/";
	public static String imageURL;
	public static String imagePath;
	static HTTPListener globalListener;
	private static String getAbsoluteUrl(String relativeUrl) 
	{
	    // The system property upload.server, when set, replaces BASE_URL. The relative path is
	    // appended as is, so the base needs a trailing slash: a base ending in /v0/ plus scans/
	    // gives one ending in /v0/scans/.
	    return System.getProperty("upload.server", BASE_URL) + relativeUrl;
	}
	
	public static void uploadImage(Context context, String imagePath, HTTPListener listener)
	{

		// Builds the shared client on first use, before any request is made.
		HTTPLoader.init(context);
		UploadHelper.imagePath = imagePath;
		

		File f = new File(imagePath);
		String md5hash = md5(imagePath);
		
		globalListener = listener;
		
		try
		{
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("contentLength", f.length());
			jsonObject.put("md5Hash", md5hash);
			// The body is a one-element array, such as
			// [{"contentLength":2048,"md5Hash":"<digest>"}].
			jsonArray.put(jsonObject);
			
			// The caller's listener is passed on to the PUT, or told of a failed POST.
			postJSON("scans/", jsonArray.toString(), postScanListener);
			
		}catch (Exception e)
		{
			// A JSON error here means no request is sent and the listener is never called.
			e.printStackTrace();
		}
	}
	

    // Receives the upload target and headers, then uploads the image there
    static HTTPListener postScanListener = new HTTPListener() {
		
		@Override
		public void onSuccess(String result, int statusCode) 
		{
			try
			{
				// Expects an array whose first item has "url" and a "headers" object; a parse
				// error ends as onFailure(-1).
				JSONArray array = new JSONArray(result);
				
				JSONObject json = array.getJSONObject(0);
				String url = json.getString("url");
				Log.v("URL", url);
				
				UploadHelper.imageURL = url;
				
				JSONObject header = json.getJSONObject("headers");
				
				Iterator<String> it = header.keys();
				
				HashMap<String, String> headers = new HashMap<String, String>();
				
				while (it.hasNext())
				{
					String key = it.next();
					String value = header.getString(key);
					Log.v("Header", key + "->" + value);
					headers.put(key, value);
				}
				
				putPicture(url, headers, imagePath, globalListener);
								
			}catch (Exception e)
			{
				e.printStackTrace();
				onFailure(-1);
			}
		}
		
		@Override
		public void onFailure(int statusCode) {
			// As for the PUT, a null listener hears nothing.
			if (globalListener != null)
			{
				globalListener.onFailure(statusCode);
				globalListener.onFinish();
			}

		}

		@Override
		public void onFinish() {
		
		}
	};
   

    public static void postJSON(String url, String stringContent, HTTPListener listener)
    {
		HTTPLoader.httpPost(getAbsoluteUrl(url), stringContent, listener);
    }
    
	public static void putPicture(String uploadURL, HashMap<String, String> headers, String imagePath, HTTPListener listener) 
	{
		HTTPLoader.httpPut(uploadURL, headers, imagePath, listener);
	}
	
	/**
	 * Reads the whole file at path s and returns its MD5 digest in Base64 with line breaks
	 * removed, so 16 digest bytes give 24 characters ending in ==. Any error returns an empty
	 * string.
	 */
	public final static String md5(final String s) 
	{
        try 
        {
        	File f = new File(s);
        	
		    byte[] buffer = new byte[(int)f.length()];
		    
		    FileInputStream in = new FileInputStream(f);
		    in.read(buffer);
		    in.close();
		    
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(buffer);
            byte[] digest = m.digest();
            
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<digest.length; i++) {
                String h = Integer.toHexString(0xFF & digest[i]);            // Prepend "0" if hex string is only one character long
                while (h.length() < 2) {
                    h = "0" + h;
                }

                hexString.append(h);
            }
            
            String hash64 = Base64.encodeToString(digest, Base64.DEFAULT);
            hash64 = hash64.replaceAll("(?:\n|\r)+", "");
            
            return hash64;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
