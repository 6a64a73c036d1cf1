/*
 * Builds intents that open MainActivity, the location variant adding locationId, date and time
 * extras; isWeatherIntent tells such intents apart by a non-null locationId extra alone.
 */
package app.main;

import android.content.Context;
import android.content.Intent;

import yo.activity.MainActivity;

public class MainActivityIntents {

	public static Intent createMainIntent(Context context) {
		return new Intent(context, MainActivity.class);
	}

	public static Intent createLocationIntent(Context context, String locationId, String startDate, String startTime) {
		Intent intent = createMainIntent(context);
		// With a null locationId the intent can't be told apart from a plain main intent.
		intent.putExtra("locationId", locationId);

		intent.putExtra("date", startDate);
		intent.putExtra("time", startTime);

		return intent;
	}

	/**
	 * An intent that opens the main screen on a location's weather, as createLocationIntent makes.
	 */
	public static boolean isWeatherIntent(Intent intent) {
		return intent.getStringExtra("locationId") != null;
	}
}
