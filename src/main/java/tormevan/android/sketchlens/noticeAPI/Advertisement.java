/*
 * Builds an advertisement from a notice JSON object by copying four string fields; a missing key
 * stops the copy and leaves that field and every later one null.
 */
package tormevan.android.sketchlens.noticeAPI;

import android.util.Log;

import org.json.JSONObject;

public class Advertisement {

	public String destination;
	public String destination_icon;
	public String content;
	public String id;

	public static Advertisement fromJSONObject(JSONObject o) {
		Advertisement a = new Advertisement();
		try {
			Log.v("NOTICE", o.toString());
			a.destination = o.getString("destination");
			a.destination_icon = o.getString("destination_icon");
			a.content = o.getString("content");
			a.id = o.getString("id");
		} catch(Exception e) {
			e.printStackTrace();
		}

		return a;
	}

}
