package onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.activity2.PermissionResultCallback
import app.debug2.Localizer
import app.permission.LocationPermissions
import rs.lib.mp.event.Signal
import yo.activity.MainActivity
import yo.app.R

/**
 * The location onboarding of a first start: a screen that says why the app asks for the
 * location and asks for it. [onFinished] carries whether the permission was granted; back skips
 * the onboarding (not granted).
 */
class OnboardingController(private val activity: MainActivity) {
    val onFinished = Signal<Boolean>()
    private var started = false
    private var finished = false
    private var fragment: OnboardingFragment? = null

    fun isStarted(): Boolean = started

    fun getFragment(): Fragment {
        return fragment ?: OnboardingFragment().also { fragment = it }
    }

    fun start() {
        started = true
    }

    /**
     * Asks for the location permission; the answer finishes the onboarding.
     */
    fun requestPermission() {
        activity.getPermissionHelper().requestPermissionsWithCallback(REQUEST_CODE,
            LocationPermissions.requiredPermissions(), object : PermissionResultCallback() {
                override fun onResult(ts: IntArray) {
                    finish(LocationPermissions.isGranted(ts))
                }
            })
    }

    fun onBackPressed(): Boolean {
        if (!started || finished) return false
        finish(false)
        return true
    }

    private fun finish(granted: Boolean) {
        if (finished) return
        finished = true
        onFinished.dispatch(granted)
    }

    fun dispose() {
        onFinished.removeAll()
        fragment = null
    }

    companion object {
        const val REQUEST_CODE = 11
    }
}

/**
 * The onboarding's screen; it finds its controller through [MainActivity.getOnboarding].
 */
class OnboardingFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.onboarding_fragment, container, false)
        root.findViewById<TextView>(R.id.onboarding_text).text =
            Localizer.translate("Allow location access to see the weather where you are")
        val button = root.findViewById<Button>(R.id.onboarding_continue)
        button.text = Localizer.translate("Continue")
        button.setOnClickListener { (requireActivity() as MainActivity).getOnboarding()?.requestPermission() }
        return root
    }
}
