/*
 * Offers one new landscape as a new-feature guide, titled from that landscape's manifest name.
 * Confirming opens the landscape in the host window. A dismissal after long enough display marks
 * the feature seen and logs an analytics event.
 */
package app.guides

import app.core.AnalyticsFacade
import app.debug2.Localizer
import app.format.LandscapeContentFragment
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

class NewLandscapeOfferItem(host: StartupTutorials, private val landscapeId: String, imageResId: Int) : NewFeatureGuide(host) {
  var featureId: String = landscapeId

  init {
    setImageResId(imageResId)
    // The cast throws if the collection has no info for this id, so the landscape must already be
    // registered.
    val landscapeInfo = LandscapeInfoCollection.get(this.landscapeId) as LandscapeInfo
    setTitle(Localizer.translate(checkNotNull(landscapeInfo.manifest.name)))
    setSummary(Localizer.translate("New landscape"))
    setButtonText(Localizer.translate("Open"))
  }

  override fun onConfirmed() {
    (host.window as LandscapeContentFragment).openLandscape(landscapeId, false)
  }

  override fun onCancelFinished() {
    if (isRunning) {
      finish()
    }
  }

  override fun onDismissFinished() {
    if (!isDisplayedLongEnough()) return
    GeneralOptions.markFeatureSeen(this.featureId)
    val props: MutableMap<String, String> = HashMap()
    props["featureId"] = featureId
    AnalyticsFacade.logEvent("new_landscape_offered", props)
  }
}
