/*
 * Sends analytics events to Mixpanel and keeps the user's Mixpanel People profile in step with
 * counters stored in SharedPreferences. Each registerEvent call first rewrites the profile from
 * those preferences, then identifies the user by the stored "pref_uuid". It then adds extra
 * properties for the "NEW SKETCH" and "PURCHASE" events and tracks the event. All dates go through
 * the shared dateFormat, so they read as day, short month name and four-digit year.
 */
package tormevan.android.sketchlens;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelHelper {

	static DateFormat dateFormat=new SimpleDateFormat("dd-MMM-yyyy");
	
	/**
	 * A null properties object is replaced with an empty one. Events other than the two named ones
	 * are tracked with the caller's properties as given. Any exception while building properties
	 * is only printed, and the event is then not tracked, because track sits inside the same try.
	 */
	public static void registerEvent(Context context,MixpanelAPI mixpanel, SharedPreferences pref, String event, JSONObject properties) {
		MixPanelHelper.updateSuperProperties(mixpanel, pref);
		mixpanel.identify(pref.getString("pref_uuid", ""));
		
		mixpanel.getPeople().identify(pref.getString("pref_uuid", ""));
		
		try {
			if (properties == null) {
				properties = new JSONObject();
			}

			if(event.equals("NEW SKETCH")){
				// A missing "timestamp" reads as 0, so "Date Created" is then the epoch date.
				long created_timestamp = pref.getLong("timestamp", 0);
				Date created= new Date(created_timestamp);

				properties.put("PaperSet", SetBox.selectedSet.name);
				properties.put("Date Created", dateFormat.format(created));
			} else if(event.equals("PURCHASE")){
				long created_timestamp = pref.getLong("timestamp", 0);
				Date created= new Date(created_timestamp);
				Date now=new Date();

				properties.put("Amount of Sketches", pref.getInt("nb_pictures", 0));
				properties.put("Date Created", dateFormat.format(created));
				properties.put("Operating System", "Android "+Build.VERSION.RELEASE);
				properties.put("Device", Build.MANUFACTURER+" "+Build.MODEL);
				properties.put("Purchase Date", dateFormat.format(now));
				properties.put("PaperSet", SetBox.selectedSet.name);
			}
			mixpanel.track(event,  properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void updateSuperProperties(MixpanelAPI mixpanel, SharedPreferences pref){
		try {
			long timeStamp = pref.getLong("timestamp", 0);
			Date created=new Date(timeStamp);

			long created_timestamp = pref.getLong("timestamp", 0);
			Date now=new Date();

			long now_timestamp = now.getTime();

			// Integer division truncates: 20 days elapsed gives 2 weeks and 0 months, and 40 days
			// gives 5 weeks and 1 month. The week divisor, 604,800,000 ms, fits in an int. The
			// 31-day divisor, 2,678,400,000 ms, does not, so it is computed as a long.
			long nb_weeks= (now_timestamp - created_timestamp)/(1000*60*60*24*7);

			long nb_months = (now_timestamp-created_timestamp)/(1000L*60*60*24*31);

			MixpanelAPI.People people = mixpanel.getPeople();
			JSONObject superProperties = new JSONObject();
			superProperties.put("User Age (months)", nb_months);
			superProperties.put("User Age (weeks)", nb_weeks);
			superProperties.put("Paying", pref.getBoolean("mp_is_paying",false));
			superProperties.put("Total Revenue", pref.getInt("mp_total_revenue",0));
			superProperties.put("Date Created", dateFormat.format(created));
			superProperties.put("Created Sketches", pref.getInt("nb_pictures",0));
			superProperties.put("Total Shares", pref.getInt("mp_total_shares", 0));
			superProperties.put("Papers Purchased", pref.getInt("mp_papers_purchased", 0));
			// Sends every value on each call, so the profile always mirrors the preferences at the
			// moment of the latest event.
			people.set(superProperties);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
