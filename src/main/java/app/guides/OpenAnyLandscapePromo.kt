/*
 * Shows a new-feature card offering to open any landscape. Confirming opens the landscape
 * organizer, and cancelling finishes the guide if it is still running.
 */
package app.guides

import app.core.AnalyticsFacade
import app.debug2.Localizer
import app.main.MainFragment
import app.format.LandscapeContentFragment
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

class OpenAnyLandscapePromo(host: StartupTutorials) : NewFeatureGuide(host) {

    init {
        setTitle(Localizer.translate("Open any landscape for free"))
        setSummary(null)
        setButtonText(Localizer.translate("Select a landscape"))
        setImageResId(R.drawable.open_any_landscape)
    }

    override fun onConfirmed() {
        val f = host.window as LandscapeContentFragment
        val mf = f.fragment as MainFragment
        mf.landscapeOrganizerController.openOrganizer()
    }

    override fun onCancelFinished() {
        if (!isRunning) return
        finish()
    }

    override fun onDismissFinished() {
        // Only a card shown long enough counts as seen: it sets the seen flag and logs the offer
        // event. A shorter display records nothing.
        if (!isDisplayedLongEnough()) return

        GeneralOptions.wasOpenAnyLandscapeSeen = true
        AnalyticsFacade.logEvent("open_any_landscape_offered", null)
    }
}
