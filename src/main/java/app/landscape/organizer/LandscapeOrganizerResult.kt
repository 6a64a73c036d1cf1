package app.landscape.organizer

/**
 * Plain mutable holder; every flag starts false, resultCode 0, and the text fields null.
 */
class LandscapeOrganizerResult {

    var landscapeId: String? = null
    var landscapeName: String? = null
    var isModified = false
    var enabled = false
    var galleryAndCameraDiscovery = false
    var resultCode = 0
    var isGlobal = false
    var needsReload = false
    var surpriseId: String? = null
    companion object {

    }
}
