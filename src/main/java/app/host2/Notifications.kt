package app.host2

/**
 * The host's notifications, started once the model has loaded. The channels are created by the
 * controllers that post to them (the ongoing, landscape, warning and temperature notifications).
 */
class Notifications {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }
}
