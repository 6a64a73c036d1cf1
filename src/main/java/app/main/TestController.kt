/*
 * Runs single app actions by hand against a MainFragment and its window. runTests posts an empty
 * action to the GL thread in TEST builds, and the other methods reset an upgrade flag in
 * GeneralSettings, force the new-landscapes guide, or open a landscape card, link or organizer for
 * fixed landscape ids. The methods share no state beyond the fragment, so they can be called in
 * any order; onStart does nothing.
 */
package app.main

import android.os.Bundle
import app.core.Action2
import app.core.BuildConfig
import app.guides.NewLandscapesGuide
import app.guides.StartupTutorials
import app.prompt.Log2
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.GeneralSettings
import java.util.Random

class TestController internal constructor(private val fragment: MainFragment) {
    /**
     * Read through the fragment on each access rather than stored.
     */
    private val host get() = fragment.appWindow
    private val random = Random()

    fun runTests() {
        if (BuildConfig.TEST) {
            host.glThreadController.postAction(NoOpTask())
        }
        Log2.info("TestController", "test: finished!")
    }

    fun resetUpgradeFlag() {
        // Writes false, so any later read of this setting finds it cleared.
        GeneralSettings.setBoolean("upgraded_to_2_29_10", false)
    }

    fun queueTestTask() {
        val tutorials = host.startupTutorials
        val task = NewLandscapesGuide(tutorials)
        // The guide launches at once and silently, so it runs right away whatever the usual
        // startup conditions.
        task.launchOnStart = true
        task.skipNotify = true
        tutorials.startGuide(task)
    }

    fun openPhotoLandscape() {
        // Resolves the photo landscape URL for id "634" and opens its card with no further
        // argument.
        val url = LandscapeServer.resolvePhotoLandscapeUrl("634")
        fragment.landscapeCardController.openLandscapeCard(url, null)
    }

    fun openLandscapeLink() {
        val url =
            "http://landscape.skyapp.example/l/634#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        fragment.landscapeCardController.openLandscapeUrl(url)
    }

    fun openScrollToLandscape() {
        val args = Bundle()
        val landscapeUrl = "http://landscape.skyapp.example/l/2866"
        args.putString("extra_scroll_to_landscape", landscapeUrl)
        args.putBoolean("extra_scroll_to_middle", true)
        // The fragment is marked busy before the organizer opens; the args name the landscape to
        // scroll to.
        fragment.acquireBusy()
        fragment.landscapeOrganizerController.openOrganizer(args)
    }

    fun onStart() {

    }

    private class NoOpTask : Action2 {
        public override fun run() {

        }
    }

}
