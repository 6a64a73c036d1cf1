package app.host2

import rs.lib.mp.event.EventListener
import yo.lib.mp.model.options.GeneralSettings

/**
 * Tells whether the app runs in the background, and counts the activity sessions: each move of
 * the app to the foreground, when its first activity starts, is one.
 */
class SessionTracker {
    var isBackground = true
        private set

    fun isInBackground(): Boolean = isBackground

    /**
     * Listens to the host's resume signals, which fire when the first activity starts and when
     * the last one stops.
     */
    fun start() {
        HostApp.getInstance().resumeSignals.add(EventListener<Any?> { update() })
    }

    private fun update() {
        val background = !HostApp.getInstance().hasResumedActivities()
        if (isBackground && !background) {
            GeneralSettings.setActivitySessionCount(GeneralSettings.getActivitySessionCount() + 1)
        }
        isBackground = background
    }
}
