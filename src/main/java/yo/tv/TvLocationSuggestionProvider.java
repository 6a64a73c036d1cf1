/*
 * Suggestion provider that answers only when the TV display flag is set; otherwise it returns null
 * and no suggestions are given.
 */
package yo.tv;

import android.database.Cursor;
import android.net.Uri;

import app.prompt.DisplayFlags;
import app.prompt.Log2;

import yo.host.ui.location.organizer.LocationSuggestionProvider;

public class TvLocationSuggestionProvider extends LocationSuggestionProvider {

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log2.debug("TvLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DisplayFlags.isTv);
		// TvActivity's constructor and TvFragment.onCreate set this flag. Before either has run in
		// the process, every query returns null.
		if(!DisplayFlags.isTv) {
			return null;
		}
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}

}
