/*
 * Routes crash logs, exceptions and custom keys to one CrashReportingService set by install. It
 * also keeps its own copy of the keys, so each recorded exception dumps them to the system log.
 * The key map is read and written only in tasks posted to the controller from
 * TimeUtils.getBackgroundThread. Before install, service calls are skipped, but keys are still
 * collected and exceptions still logged. The nested ErrorReporter forwards to these same methods.
 */
package app.core

object CrashReporter {
    /**
     * Null until install, and every forwarding call is skipped while it is.
     */
    private var crashlytics: CrashReportingService? = null
    private val customKeys = HashMap<String, String?>()

    @JvmStatic
    fun install(service: CrashReportingService) {
        crashlytics = service
    }

    @JvmStatic
    fun log(message: String) {
        crashlytics?.log(message)
    }

    /**
     * report, reportError, reportException and logException all just call recordException.
     */
    @JvmStatic
    fun report(exception: Throwable) = recordException(exception)

    @JvmStatic
    fun reportError(exception: Throwable) = recordException(exception)

    @JvmStatic
    fun reportException(exception: Throwable) = recordException(exception)

    @JvmStatic
    fun logException(exception: Throwable) = recordException(exception)

    @JvmStatic
    fun recordException(exception: Throwable) {
        crashlytics?.recordException(exception)
        // The key dump is posted, so it runs when the controller reaches it, not inside this call.
        TimeUtils.getBackgroundThread().post {
            for ((key, value) in customKeys) {
                Logger.severe("$key=$value")
            }
        }
        Logger.severe("[MpCrashlytics.Exception] ${exception.message}\n${exception.stackTraceToString()}")
    }

    @JvmStatic
    fun setBoolKey(key: String, value: Boolean) {
        // The local copy is updated in the posted task, while the service gets the value at once;
        // the copy keeps values as text, e.g. true becomes "true".
        TimeUtils.getBackgroundThread().post {
            customKeys[key] = value.toString()
        }
        crashlytics?.setBoolKey(key, value)
    }

    fun setFloatKey(key: String, value: Float) {
        TimeUtils.getBackgroundThread().post {
            customKeys[key] = value.toString()
        }
        crashlytics?.setFloatKey(key, value)
    }

    @JvmStatic
    fun setIntKey(key: String, value: Int) {
        TimeUtils.getBackgroundThread().post {
            customKeys[key] = value.toString()
        }
        crashlytics?.setIntKey(key, value)
    }

    @JvmStatic
    fun setLongKey(key: String, value: Long) {
        TimeUtils.getBackgroundThread().post {
            customKeys[key] = value.toString()
        }
        crashlytics?.setLongKey(key, value)
    }

    @JvmStatic
    fun setStringKey(key: String, value: String?) {
        TimeUtils.getBackgroundThread().post {
            // A null value is stored as null and appears as null in the dump.
            customKeys[key] = value
        }
        crashlytics?.setStringKey(key, value)
    }

    /**
     * The same reporter, for callers that log a key with its value.
     */
    object ErrorReporter {
        /**
         * Joins key and value as key=value, e.g. mode=null for a null value, and logs the result
         * as one line.
         */
        @JvmStatic
        fun log(key: String, value: String?) {
            CrashReporter.log("$key=$value")
        }

        @JvmStatic
        fun reportError(exception: Throwable) {
            recordException(exception)
        }

        @JvmStatic
        fun recordException(exception: Throwable) {
            CrashReporter.recordException(exception)
        }

        @JvmStatic
        fun setStringKey(key: String, value: String?) {
            CrashReporter.setStringKey(key, value)
        }

        @JvmStatic
        fun setBoolKey(key: String, value: Boolean) {
            CrashReporter.setBoolKey(key, value)
        }
    }
}
