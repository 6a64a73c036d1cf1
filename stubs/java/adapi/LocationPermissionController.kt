// Stand-in for the ad network's consent controller (ad services are not rebuilt): no consent is
// given unless the app's own consent flow sets it.
package adapi

open class LocationPermissionController {
    @JvmField
    var consent = false

    fun hasConsent(): Boolean = consent
}
