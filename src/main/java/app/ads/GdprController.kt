package app.ads

/**
 * The ad consent controller, the ad network's own.
 */
typealias GdprController = adapi.ConsentController
