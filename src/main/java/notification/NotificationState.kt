package notification

import android.content.Intent
import yo.host.service.OngoingNotificationService

/**
 * The ongoing notification service's controller: the foreground notification is posted at once on
 * start, its weather content once the host model has loaded.
 */
class NotificationState(service: OngoingNotificationService) {
    private val state = app.ongoing.NotificationState(service)

    fun start() {
        state.startForegroundNotification()
    }

    fun onHostLoaded() {
        state.start()
    }

    fun handleCommand(intent: Intent?) {
        state.handleIntent(intent)
    }

    fun dispose() {
        state.stop()
    }
}
