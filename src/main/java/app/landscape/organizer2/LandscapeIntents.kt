package app.landscape.organizer2

import android.content.Intent
import app.landscape.organizer.LandscapeOrganizerResult

/**
 * Writes the landscape selection extras of these settings into [intent].
 *
 * @receiver The settings object to extract extras from.
 * @param intent The [Intent] to enrich.
 */
fun LandscapeOrganizerResult.putLandscapeExtras(intent: Intent) {
    // Each settings field is written under the extra key shown beside it; the key names differ
    // from the field names, so readers must use these keys.
    intent.putExtra("selectedLandscapeId", landscapeId)
    intent.putExtra("extra_landscape_modified", isModified)
    intent.putExtra("extra_landscape_name", landscapeName)
    intent.putExtra("extra_landscape_unlocked", enabled)
    intent.putExtra("extra_gallery_and_camera_buttons_discovery", galleryAndCameraDiscovery)
    intent.putExtra("extra_select_to_geo_location", isGlobal)
    intent.putExtra("extra_surprise_id", surpriseId)
}
