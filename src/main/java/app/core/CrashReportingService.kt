package app.core

/**
 * The crash report service the host installs into [CrashReporter].
 */
interface CrashReportingService {
    fun log(message: String)
    fun recordException(exception: Throwable)
    fun setBoolKey(key: String, value: Boolean)
    fun setFloatKey(key: String, value: Float)
    fun setIntKey(key: String, value: Int)
    fun setLongKey(key: String, value: Long)
    fun setStringKey(key: String, value: String?)
}
