/*
 * Sends analytics events and user properties to Firebase Analytics, logging each event name under
 * the RsFirebaseAnalytics tag first. The Firebase instance is built from SystemContext's context
 * on first use, so that context must be available before the first event or property is sent.
 */
package app.host2

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import app.core.AnalyticsService
import app.prompt.Log2
import app.prompt.SystemContext
import com.google.firebase.analytics.FirebaseAnalytics

@SuppressLint("MissingPermission")
class FirebaseEventLogger : AnalyticsService {
    // lazy 로 선언을 해두고 처음 getter 를 호출할 때 초기화를 한다.
    private val analytics: FirebaseAnalytics by lazy { FirebaseAnalyticsHolder() }

    override fun logEvent(
        name: String,
        params: Map<String, String>?
    ) {
        Log2.logTagged("RsFirebaseAnalytics", name)
        // A null params map yields a null bundle. Any map, even an empty one, yields a Bundle with
        // every entry stored as a string.
        var bundle: Bundle? = null
        if (params != null) {
            bundle = Bundle()
            for ((key, value) in params) {
                bundle.putString(key, value)
            }
        }
        // analytics property 가 불린다.
        analytics.logEvent(name, bundle)
    }

    fun logScreenView(activity: Activity, activityName: String?) {
        // Without a name the map stays empty, so the screen view is still sent, with an empty
        // Bundle rather than none.
        val data: MutableMap<String, String> = LinkedHashMap()
        if (activityName != null) {
            data["firebase_screen_id"] = activityName
        }
        logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, data)
    }

    override fun setParameter(id: String, value: String) {
        analytics.setUserProperty(id, value)
    }

    // 최초 analytics property 가 불릴때 FirebaseAnalytics 를 생성하고 이후에 재사용한다.
    private object FirebaseAnalyticsHolder: () -> FirebaseAnalytics {
        /**
         * Get Firebase analytics instance
         */
        override fun invoke(): FirebaseAnalytics =
            FirebaseAnalytics.getInstance(SystemContext.getInstance().context)
    }
}
