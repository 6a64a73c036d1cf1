package yo.app.view.ads

import androidx.fragment.app.Fragment

/**
 * Plain stand-in for the main screen's native splash ad dialog: the ad network here serves no
 * ads (stubs/java/adapi), so [openDialog] opens nothing and goes straight to its end.
 */
class NativeInterstitialController(private val fragment: Fragment) {
    fun openDialog(onClosed: Runnable) {
        onClosed.run()
    }

    fun dispose() {
    }
}
