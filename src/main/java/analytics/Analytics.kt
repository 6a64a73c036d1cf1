package analytics

import app.core.AnalyticsFacade
import okhttp3.Response

/**
 * The sky-inference tasks' analytics: events, timings and the server's estimates, handed to
 * [AnalyticsFacade].
 */
object Analytics {
    fun event(name: String) {
        AnalyticsFacade.logEvent(name, null)
    }

    fun timing(name: String, ms: Long) {
        AnalyticsFacade.logEvent(name, mapOf("ms" to ms.toString()))
    }

    /**
     * The server's estimate of its processing time.
     */
    fun estimate(ms: Long) {
        AnalyticsFacade.logEvent("estimate", mapOf("ms" to ms.toString()))
    }

    fun response(response: Response) {
        AnalyticsFacade.logEvent("response", mapOf("code" to response.code.toString()))
    }
}
