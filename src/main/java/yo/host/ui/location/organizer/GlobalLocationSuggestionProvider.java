/*
 * Location suggestion provider that answers with no cursor at all on TV displays and otherwise
 * runs the inherited network search unchanged.
 */
package yo.host.ui.location.organizer;

import android.database.Cursor;
import android.net.Uri;

import app.prompt.DisplayFlags;
import app.prompt.Log2;

public class GlobalLocationSuggestionProvider extends LocationSuggestionProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log2.debug("GlobalLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DisplayFlags.isTv);
        // Returns null, not an empty cursor, so no rows reach the caller on TV.
        if (DisplayFlags.isTv) return null;
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
