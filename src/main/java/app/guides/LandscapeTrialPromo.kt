/*
 * Walks the user through the trial state of one landscape. onLaunch picks a path from that
 * landscape's LandscapeInfo: a zero trialDaysCounter leads to the purchase dialog, a rewarded
 * trial leads to the unlocked notice, and anything else leads to the trial-expired dialog. A
 * granting result in the purchase dialog records a rewarded trial and then shows the unlocked
 * notice. A refusing result, or dismissing the dialog, moves any location still on this landscape
 * back to the village landscape. The unlocked notice and the expired dialog both finish the guide,
 * and each checks isRunning first.
 */
package app.guides

import android.app.AlertDialog
import android.content.Intent
import app.ads.TrialRewarder
import app.host2.HostApp
import app.nativelib.ResultCallback
import app.core.CrashReporter
import app.core.TimeUtils
import app.dialogs.PaidFeatureDialog
import app.debug2.Localizer
import app.main.MainFragment
import rs.lib.mp.event.EventListener
import app.format.LandscapeContentFragment
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class LandscapeTrialPromo(owner: StartupTutorials, private val landscapeId: String) : Guide(owner) {
    @JvmField
    var trialActive = false

    /**
     * Clears the trial stamp and rewarded flag only when no trial days remain. It then replaces
     * this landscape with the village id in the main location's city info and in the geo-location
     * info, applying each record it changed. The location manager is applied in every case.
     */
    private fun resetLandscapeToVillage() {
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        if (info.trialDaysCounter == 0) {
            info.trialTimestamp = 0
            info.isRewardedTrial = false
        }
        val model = HostApp.getInstance().model
        val geoLocationInfoCollection = model.locationManager
        // Throws IllegalStateException when the main location has no info, because the city lookup
        // below needs it.
        val localInfo = screen.glModel.location.mainInfo ?: throw IllegalStateException("Required value was null.")
        val cityInfo = localInfo.resolveCityInfo()
        if (cityInfo.landscapeId == landscapeId) {
            cityInfo.landscapeId = "com.yowindow.village"
            cityInfo.apply()
            localInfo.requestDelta().all = true
            localInfo.apply()
        }

        val geoLocationInfo = geoLocationInfoCollection.geoLocationInfo
        if (geoLocationInfo.landscape == landscapeId) {
            geoLocationInfo.landscape = "com.yowindow.village"
            geoLocationInfo.apply()
        }
        geoLocationInfoCollection.apply()
    }

    private fun showTrialPurchase() {
        val fragment = (screen as LandscapeContentFragment).fragment as MainFragment
        val info = checkNotNull(LandscapeInfoCollection.get(landscapeId))

        val dialog = PaidFeatureDialog(fragment, Localizer.translate("Landscape trial period is over"), null, 1)
        dialog.rewardEnabled = true
        dialog.buttonText = Localizer.translate("Unlock landscape")
        dialog.initRewardedVideo()
        dialog.rewardDescription = Localizer.getWatchVideoDaysText(3)
        // Runs with the dialog's result. A granting result records the reward, stamps the trial
        // start with the current time and saves the info before the unlocked notice is shown.
        dialog.finishCallback = {
            // results 6, 2 and 5 give no trial, any other one grants it
            if (it.code != 6 && it.code != 2 && it.code != 5) {
                TrialRewarder.applyRewardedTrial(info, it)
                info.trialTimestamp = TimeUtils.currentTimeMillis()
                info.apply()
                showUnlockedDialog()
            } else {
                resetLandscapeToVillage()
            }
        }
        dialog.fullVersionEnabled = false
        dialog.dismissable = false
        dialog.notNowVisible = true
        dialog.notNowText = Localizer.translate("Select a landscape")
        // The dialog is hidden rather than dismissed while the organizer is open, so it can be
        // shown again if the user backs out. acquireBusy is paired with endOperation in the
        // callback, which runs on both outcomes.
        dialog.notNowAction = {
            dialog.dialog.hide()
            fragment.acquireBusy()
            fragment.landscapeOrganizerController.openOrganizer(null, object: ResultCallback {
                override fun onResult(intent: Intent?) {
                    val selected = intent?.getStringExtra("selectedLandscapeId")
                    if (selected == null) {
                        // cancelled
                        dialog.dialog.show()
                    } else {
                        // Picking another landscape drops an exhausted trial the same way
                        // resetLandscapeToVillage does, but leaves every location's landscape
                        // unchanged.
                        if (info.trialDaysCounter == 0) {
                            info.trialTimestamp = 0
                            info.isRewardedTrial = false
                        }
                        dialog.dialog.dismiss()
                    }

                    fragment.endOperation()
                }
            })
        }
        // Dismissing also falls back to the village landscape, the same as a refusing result.
        dialog.dismissAction = Runnable { resetLandscapeToVillage() }
        dialog.show {}
    }

    private fun showTrialExpiredDialog() {
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        // Stays -1 as the image id when the manifest is missing; in that case the problem is
        // reported and the title becomes "?".
        var titleId = -1
        val title = if (info.hasManifest) {
            val name = checkNotNull(info.manifest.name)
            titleId = info.manifest.drawableId
            Localizer.translate(name)
        } else {
            CrashReporter.report(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            "?"
        }

        val f = (host.window as LandscapeContentFragment).fragment as MainFragment
        val message = Localizer.format("\"{0}\" landscape is a part of Full Version.", title) + " " + Localizer.translate("However, you can try it now.")
        val dialog = PaidFeatureDialog(f, title, message, 1)
        dialog.buttonText = Localizer.translate("Unlock landscape")
        dialog.fullVersionDescription = Localizer.translate("All the landscapes available in Full Version of YoWindow")
        dialog.notNowVisible = false
        dialog.imageResId = titleId
        dialog.trialDaysLeft = info.trialDaysCounter
        dialog.show {}

        // Added after show; finishes the guide once a pending result event arrives, and ignores
        // the event if the guide has already stopped.
        dialog.pendingResult.add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                if (!isRunning) return
                finish() // mark promo finished
            }
        })
    }

    private fun showUnlockedDialog() {
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        val title = if (info.hasManifest) {
            val name = checkNotNull(info.manifest.name)
            Localizer.translate(name)
        } else {
            CrashReporter.report(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            "?"
        }

        val f = screen as LandscapeContentFragment
        val builder = AlertDialog.Builder(f.context)
        builder.setTitle(Localizer.format("Landscape \"{0}\" unlocked.", title))
        builder.setMessage(Localizer.getDaysLeftText(3))
        val dialog = builder.create()
        // Checking isRunning means a dismissal that comes after the guide has ended does not
        // finish it a second time.
        dialog.setOnDismissListener {
            if (isRunning) {
                finish()
            }
        }
        dialog.show()
    }

    override fun onLaunch() {
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        // Order matters: a zero counter goes to purchase even when the rewarded flag is still set.
        if (info.trialDaysCounter == 0){
            showTrialPurchase()
            return
        }
        if (info.isRewardedTrial) {
            // unlocked - landscape trial activated
            showUnlockedDialog()
            return
        }

        showTrialExpiredDialog()
    }

}
