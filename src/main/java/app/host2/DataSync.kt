package app.host2

/**
 * The host's data sync, started once the model has loaded.
 */
class DataSync {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }
}
