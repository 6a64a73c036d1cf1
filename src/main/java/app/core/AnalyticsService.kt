package app.core

/**
 * The analytics service the host installs into [AnalyticsFacade].
 */
interface AnalyticsService {
    fun logEvent(name: String, params: Map<String, String>?)
    fun setParameter(name: String, value: String)
}
