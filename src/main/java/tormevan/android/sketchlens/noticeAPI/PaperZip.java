/*
 * Builds a paper set description from JSON, reading id and label as strings and free and tier as
 * ints; a failed read leaves that field and later ones at defaults.
 */
package tormevan.android.sketchlens.noticeAPI;

import android.util.Log;

import org.json.JSONObject;

public class PaperZip {

	public String label;
	public String id;
	public int free;
	public int tier;
	protected String notice_id;
		
	public static PaperZip fromJSONObject(JSONObject o) {
		PaperZip a = new PaperZip();
		try {
			Log.v("PaperZip", o.toString());
			a.id = o.getString("id");
			a.label = o.getString("label");
			a.free = o.getInt("free");
			a.tier = o.getInt("tier");
		} catch(Exception e) {
			e.printStackTrace();
		}

		return a;
	}

}
