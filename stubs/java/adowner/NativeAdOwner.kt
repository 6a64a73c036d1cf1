// Stand-in for the ad network's native ad owner base class (ad services are not rebuilt).
package adowner

open class NativeAdOwner
