/*
 * Keeps at most one Tutorial for a window: starting a guide cancels any current one first,
 * removing clears only that same guide, and dispose disposes and drops it.
 */
package app.startup

import app.tutorial.Tutorial
import app.core.Logger

open class GuideController(public val window: AppWindow) {
    var currentGuide: Tutorial? = null
    private var disposed = false
    fun dispose() {
        disposed = true
        currentGuide?.dispose()
        currentGuide = null
    }

    fun removeGuide(guide: Tutorial) {
        // Identity check, so a late call for an older guide leaves a newer one in place.
        if (currentGuide !== guide) return
        currentGuide = null
    }

    fun startGuide(guide: Tutorial) {
        Logger.debug("GuideController", "startGuide: $guide")
        var ourGuide = currentGuide
        if (ourGuide != null) {
            Logger.severe("startGuide(), currentGuide is not null, value=${ourGuide}, cancelled")
            ourGuide.cancel()
        }
        currentGuide = guide
        guide.start()
    }

    open fun show() {
        throw NullPointerException()
    }
}
