/*
 * Chooses the concrete implementation behind each service interface the app uses. Crash reporting,
 * analytics and remote config are Firebase-backed, the location monitor is picked by id, and the
 * map screen depends on Play services availability. Every method builds a new instance on each
 * call and nothing is cached, so callers that need one shared instance must hold it themselves.
 */
package app.host2

import android.app.Activity
import android.content.Context
import androidlocation.PureAndroidLocationMonitor
import app.activity.ScreenFactory
import app.core.AnalyticsService
import app.core.CrashReportingService
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import maps.GoogleMap2
import maps.HeadlessMap
import app.prompt.AppReviewService
import prompt.RemoteConfigProvider
import app.prompt.LicenseChecker
import app.remoteconfig.FirebaseRemoteConfigProvider
import app.review.AppReviewPrompt
import app.update.AppUpdateController
import app.update.UpdateController
import defaultlocation.DefaultLocationMonitor
import location.LocationMonitor
import signin.SignInClient
import signin.StandInSignInClient
import yo.lib.mp.model.options.GeneralSettings
import yo.host.map.YoGoogleMap

class ServiceFactory {
    fun createCrashlytics(): CrashReportingService = CrashlyticsLogger()

    fun createAnalytics(): AnalyticsService = FirebaseEventLogger()

    fun createWeatherSource(context: Context, id: String): LocationMonitor =
        if (id == "pure_android") {
            PureAndroidLocationMonitor(context)
        } else {
            DefaultLocationMonitor(context)
        }

    /**
     * The class is named in full because LicenseChecker alone refers to the imported interface.
     */
    fun createSystemInfo(): LicenseChecker = licensing.LicenseChecker()

    fun createMapFactory(): ScreenFactory = MapFactory()

    fun createRemoteConfigSource(): RemoteConfigProvider = FirebaseRemoteConfigProvider()

    fun createCrashReporter(): AppReviewService = AppReviewPrompt()

    fun createPlatformHelper(): UpdateController = AppUpdateController()

    /**
     * The platform's account sign-in is a stand-in: it signs in as this install's client id.
     */
    fun createPermissionHelper(activity: Activity): SignInClient {
        // The client id is read at call time, so it reflects whatever ClientIdLoadTask has stored
        // by then, and an unset id becomes an empty string.
        return StandInSignInClient(GeneralSettings.getClientId() ?: "")
    }

    class MapFactory : ScreenFactory {

        /**
         * Google's map lives in Play services: where they can't be had (as under Robolectric), the
         * radar gets the headless stand-in maps.HeadlessMap.
         */
        override fun createScreen(activity: Activity): GoogleMap2 {
            // Any status other than SUCCESS, including one that only asks for a Play services
            // update, selects HeadlessMap.
            val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
            return if (status == ConnectionResult.SUCCESS) YoGoogleMap(activity) else HeadlessMap(activity)
        }
    }
}
