/*
 * Hosts a TV landscape organizer fragment and returns its result to the caller. The fragment
 * receives the launching intent's extras as arguments. Once it attaches, or right away when a
 * fragment already sits in the container, the activity observes the result state of an
 * activity-scoped view model. A published result is packed into an intent, set as RESULT_OK, and
 * the activity finishes.
 */
package yo.tv.landscapes

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import base.YoFragmentActivity
import app.host2.HostApp
import app.landscape.organizer2.putLandscapeExtras
import app.landscape.organizer.LandscapeOrganizerResult
import app.prompt.Log2
import app.organizer.LandscapeOrganizerViewModel
import rs.lib.mp.event.asListener
import tv.organizer.TvLandscapeOrganizerFragment
import yo.host.ui.landscape.ViewModelFactory

class TvLandscapeOrganizerActivity : YoFragmentActivity<TvLandscapeOrganizerFragment>(
    HostApp.getInstance().modelLoader,
    yo.app.R.id.fragment_container
) {

    override fun createFragment(bundle: Bundle?): TvLandscapeOrganizerFragment {
        val fragment = TvLandscapeOrganizerFragment()
        fragment.setArguments(intent.extras)
        // Observation starts only after the fragment attaches, so a result is not handled before
        // the fragment exists.
        fragment.onAttached.add(asListener { _: Fragment ->
            onFragmentAttached(this)
        })
        return fragment
    }

    override fun setupContent(bundle: Bundle?) {
        setContentView(yo.app.R.layout.tv_landscape_organizer_activity)
        Log2.log(TAG, "doCreate: %s", intent)
        // A fragment already in the container was not built by createFragment here, so its attach
        // listener is missing and observation must start now.
        if (supportFragmentManager.findFragmentById(yo.app.R.id.fragment_container) != null) {
            observeResult()
        }
    }

    // Finishes the activity with the organizer's result once it is published.
    private fun observeResult() {
        ViewModelProviders.of(this, ViewModelFactory.getInstance())
            .get(LandscapeOrganizerViewModel::class.java)
            .resultState
            .observe(this) { result ->
                finishWithResult(this@TvLandscapeOrganizerActivity, result)
            }
    }

    private companion object {
        val TAG = "TvLandscapeOrganizerActivity"

        private fun onFragmentAttached(activity: TvLandscapeOrganizerActivity) {
            activity.observeResult()
        }

        private fun finishWithResult(activity: TvLandscapeOrganizerActivity, result: LandscapeOrganizerResult) {
            val intent = Intent()
            // The caller reads the landscape selection from these extras.
            result.putLandscapeExtras(intent)
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }
    }
}
