// Stand-in for the ad network's consent controller (ad services are not rebuilt): no consent is
// given unless the app's own consent flow sets it.
package adapi

import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.Task2

open class ConsentController {
    @JvmField
    var consent = false

    fun hasConsent(): Boolean = consent

    /**
     * Loads the consent form; the stand-in has none.
     */
    fun prepare() {
    }

    /**
     * The consent request: the stand-in asks nothing and finishes at once, consent not given.
     */
    fun createTask(): Task2 = CallbackTask {}

    fun dispose() {
    }
}
