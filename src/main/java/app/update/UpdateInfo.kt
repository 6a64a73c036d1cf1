package app.update

/**
 * What the store tells of an available update, in its own codes (availability 2: available,
 * 3: an update is in progress; install status 11: downloaded).
 */
interface UpdateInfo {
    fun isUpdateTypeAllowed(type: Int): Boolean

    fun getInstallStatus(): Int

    fun getUpdateAvailability(): Int
}
