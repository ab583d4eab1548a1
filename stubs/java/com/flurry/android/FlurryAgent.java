// Stand-in for the analytics library: sessions and events go to the Android log, not the network.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
		Log.i("FlurryAgent", "session start");
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "session end");
	}

	public static void logEvent(String eventId) {
		Log.i("FlurryAgent", "event: " + eventId);
	}
}
