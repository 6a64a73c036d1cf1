package yo.tv

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import yo.app.R

/**
 * The TV activity's root: holds the landscape screen (TvFragment) and leads from it to location
 * search, which the system search UI shows with TvLocationSuggestionProvider's suggestions, and to
 * the settings.
 */
class TvRootFragment : Fragment() {
    private val tvFragment: TvFragment?
        get() = childFragmentManager.findFragmentById(R.id.fragment_container) as TvFragment?

    /**
     * The view that keeps the TV's focus: the landscape's GL view, which takes the remote's keys.
     */
    val focusView: View?
        get() = tvFragment?.session?.landscapeView?.surfaceView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(inflater.context)
        root.id = R.id.fragment_container
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (tvFragment == null) {
            childFragmentManager.beginTransaction().add(R.id.fragment_container, TvFragment()).commitNow()
        }
    }

    fun showHome() {
        childFragmentManager.popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    fun showLocations() {
        requireActivity().onSearchRequested()
    }

    /**
     * The screen after the landscape is location search.
     */
    fun swipeNext() {
        showLocations()
    }

    fun openSettings() {
        val intent = Intent()
        intent.setClassName(requireContext(), "yo.host.ui.options.SettingsActivity")
        startActivity(intent)
    }

    /**
     * True when back was taken here, by leaving a screen opened over the landscape.
     */
    fun handleBackPressed(): Boolean {
        if (childFragmentManager.backStackEntryCount == 0) return false
        childFragmentManager.popBackStack()
        return true
    }

    fun handleNewIntent(intent: Intent) {
        tvFragment?.handleIntent(intent)
    }
}
