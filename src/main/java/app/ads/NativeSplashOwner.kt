package app.ads

/**
 * The native splash ad's owner is its ad request.
 */
typealias NativeSplashOwner = AdRequest
