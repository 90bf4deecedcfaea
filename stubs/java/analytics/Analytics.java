package analytics;

import android.util.Log;

/**
 * Stand-in for the analytics sink the game reports its events to: no service is reached, each
 * event is written to the log under the tag "Analytics".
 */
public class Analytics {
	
	public static void onEvent(String eventId, String value){
		Log.i("Analytics", eventId + "=" + value);
	}
}
