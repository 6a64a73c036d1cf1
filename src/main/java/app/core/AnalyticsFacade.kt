/*
 * Forwards analytics events and parameters to one AnalyticsService set by install; until install
 * is called, every call is silently dropped.
 */
package app.core

object AnalyticsFacade {
    private var service: AnalyticsService? = null

    @JvmStatic
    fun install(service: AnalyticsService) {
        this.service = service
    }

    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>?) {
        service?.logEvent(name, params)
    }

    @JvmStatic
    fun setParameter(name: String, value: String) {
        service?.setParameter(name, value)
    }
}
