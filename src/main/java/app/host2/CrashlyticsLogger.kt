/*
 * Forwards the app's crash-reporting calls to Firebase Crashlytics and keeps no state of its own.
 * Each method fetches the Crashlytics instance anew, and each typed setter maps to the matching
 * setCustomKey overload.
 */
package app.host2

import app.core.CrashReportingService
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsLogger : CrashReportingService {
    override fun log(message: String) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.log(message)
    }

    override fun setLongKey(key: String, value: Long) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCustomKey(key, value)
    }

    override fun setBoolKey(key: String, value: Boolean) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCustomKey(key, value)
    }

    override fun setIntKey(key: String, value: Int) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCustomKey(key, value)
    }

    override fun setFloatKey(key: String, value: Float) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCustomKey(key, value)
    }

    override fun setStringKey(key: String, value: String?) {
        val crashlytics = FirebaseCrashlytics.getInstance();
        // A null value is stored as the text null, so the String overload always receives a
        // non-null value.
        crashlytics.setCustomKey(key, value ?: "null")
    }

    override fun recordException(e: Throwable) {
        val crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.recordException(e)
    }
}
