/*
 * Holds the app's ad components; the three owners are lateinit and throw if read before
 * assignment.
 */
package yo.lib.mp.model

import app.ads.GdprController
import app.ads.InterstitialOwner
import app.ads.NativeSplashOwner
import app.ads.RewardedVideoOwner

class YoAdvertisingModel {
  @JvmField
  var gdprController: GdprController? = null
  lateinit var interstitialOwner: InterstitialOwner
  lateinit var rewardedVideoOwner: RewardedVideoOwner
  lateinit var nativeSplashOwner: NativeSplashOwner
}
