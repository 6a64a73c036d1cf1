package app.host2

/**
 * The host's data sync, started once the model has loaded.
 */
class AppSettings {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }
}
