package app.landscape.organizer2

import android.content.Intent
import app.landscape.organizer.LandscapeSettings

/**
 * Writes the landscape selection extras of these settings into [intent].
 *
 * @receiver The settings object to extract extras from.
 * @param intent The [Intent] to enrich.
 */
fun LandscapeSettings.putLandscapeExtras(intent: Intent) {
    // Each settings field is written under the extra key shown beside it; the key names differ
    // from the field names, so readers must use these keys.
    intent.putExtra("selectedLandscapeId", title)
    intent.putExtra("extra_landscape_modified", visible)
    intent.putExtra("extra_landscape_name", subtitle)
    intent.putExtra("extra_landscape_unlocked", enabled)
    intent.putExtra("extra_gallery_and_camera_buttons_discovery", selected)
    intent.putExtra("extra_select_to_geo_location", expanded)
    intent.putExtra("extra_surprise_id", tag)
}
