/*
 * Keeps one cached bearer token and uses it to fetch capabilities and tiles through the web
 * client. ensureAuthenticated logs in again whenever no token is cached or the cached one is older
 * than expiresIn seconds. Both public fetch methods call it first and return null if it fails.
 * Exceptions become null, except that in debug builds a SerializationException is rethrown as
 * IllegalStateException. Each call made to the client logs an analytics event tagged auth, caps or
 * tile.
 */
package app.weather.foreca

import app.core.AnalyticsFacade
import app.core.BuildConfig
import app.core.Logger
import app.core.TimeUtils
import app.forecast.CalendarHolder
import app.prompt.Log2
import app.size.Credentials
import app.time.CalendarFactory
import kotlinx.serialization.SerializationException
import rs.weather.radar.foreca.model.AuthenticationData
import rs.weather.radar.foreca.model.CapabilitiesData

class ForecaSession(
    private val webClient: ForecaRetrofitWebClient,
) {
    private var cachedAuth: AuthenticationData? = null

    /**
     * Integer division truncates the age. With expiresIn 3600, an age of 3,599,999 ms counts as
     * 3599 s and the token is still valid, while an age of 3,600,000 ms counts as 3600 s and it
     * has expired.
     */
    private fun isTokenValid(): Boolean {
        val auth = cachedAuth ?: return false
        val timeStamp: Long = auth.timestamp
        return ((TimeUtils.currentTimeMillis() - timeStamp) / 1000L) < auth.expiresIn
    }

    private fun fetchCapabilities(): CapabilitiesData? {
        // Authenticates when nothing is cached or the cached token has expired.
        if (!ensureAuthenticated()) return null
        val authHeader = cachedAuth?.authHeaderValue ?: return null
        val caps = webClient.getCapabilities(authHeader)
        logEvent("caps")
        return caps
    }

    private fun authenticateIfNeeded(): Boolean {
        if (cachedAuth == null || !isTokenValid()) {
            // The token is cleared before logging in, so a failed or throwing attempt leaves no
            // stale token and the next call tries again.
            cachedAuth = null
            val auth = webClient.authenticate(
                checkNotNull(Credentials.login),
                checkNotNull(Credentials.password)
            )
            logEvent("auth")
            Log2.debug("YoRadar::ForecaWebClient", "authenticate: success=${auth != null}")
            // The token gets the local receive time, which isTokenValid compares with expiresIn.
            // Its header is also built here, so later requests only read authHeaderValue.
            return auth?.let {
                it.timestamp = TimeUtils.currentTimeMillis()
                it.authHeaderValue = "Bearer ${it.accessToken}"
                cachedAuth = it
                true
            } ?: false
        }
        return true
    }

    private fun logEvent(action: String) {
        AnalyticsFacade.logEvent("radar_foreca", mapOf("action" to action))
    }

    /**
     * Returns capabilities, authenticating first if no token is cached.
     * Returns null in case of failures.
     */
    fun getCapabilitiesSafely(): CapabilitiesData? {
        return try {
            fetchCapabilities()
        } catch (e: SerializationException) {
            if (BuildConfig.DEBUG) {
                throw IllegalStateException(e)
            } else {
                Logger.logException(e)
                null
            }
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    /**
     * Returns tile bytes for given coordinates and timestamp, or null on failure.
     * Authenticates first if no token is cached.
     */
    fun getTileBytes(x: Int, y: Int, z: Int, id: Int, time: Long): ByteArray? {
        // As with capabilities, a cached but expired token is refreshed first.
        if (!ensureAuthenticated()) return null
        val cal = CalendarHolder.instance.calendarLocal.get() ?: return null

        cal.timeInMillis = time
        // A literal Z is appended to whatever CalendarFactory produces. Before that, the time of
        // the calendar taken from CalendarHolder is overwritten.
        val timeStr = checkNotNull(CalendarFactory.instance.format(cal)) + "Z"
        val authHeader = cachedAuth?.authHeaderValue ?: return null

        // Any exception from the tile request, including IOException, is logged and becomes null.
        return try {
            val bytes = webClient.getTile(z, x, y, timeStr, id, authHeader)
            logEvent("tile")
            bytes
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    /**
     * Ensures that a valid authentication token exists, refreshes if needed.
     * Returns true if authenticated.
     */
    @Synchronized
    fun ensureAuthenticated(): Boolean {
        // Because the method is synchronized, concurrent callers do not log in twice. A caller
        // that was waiting finds the token the first caller cached and reuses it.
        return try {
            authenticateIfNeeded()
        } catch (e: SerializationException) {
            if (BuildConfig.DEBUG) {
                throw IllegalStateException(e)
            } else {
                Logger.logException(e)
                false
            }
        } catch (e: Exception) {
            Logger.logException(e)
            false
        }
    }

    companion object
}
