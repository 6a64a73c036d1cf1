package app.ads

/**
 * The interstitial ad's owner is its controller.
 */
typealias InterstitialOwner = InterstitialAdController
