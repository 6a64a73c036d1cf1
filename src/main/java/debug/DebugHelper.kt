package debug

import android.content.Context
import android.os.StrictMode

/**
 * Debug builds' checks: the main thread's disk and network use is logged.
 */
object DebugHelper {
    @JvmStatic
    fun init(context: Context) {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build())
    }
}
