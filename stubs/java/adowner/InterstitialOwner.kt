// Stand-in for the ad network's interstitial owner base class (ad services are not rebuilt).
package adowner

open class InterstitialOwner
