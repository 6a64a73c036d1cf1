/*
 * Process-wide model that owns the location, landscape and license managers, the repositories and
 * settings, and configures server addresses. Loading runs through one shared LoadTask group:
 * logging, the location and landscape loads, the options load, then a callback that handles a
 * first launch and sets up networking and servers. requestAccess() and buildAsyncAccess() hand out
 * that task, the latter grouped with the localizer load. start() then starts the location manager,
 * the landscape manager and the landscape repository, in that order.
 */
package yo.lib.mp.model

import app.core.AnalyticsFacade
import app.core.BuildConfig
import app.core.Logger
import app.core.TaskWaitable
import app.core.ThreadUtils
import app.debug2.Localizer
import app.settings.Settings
import app.settings.SettingsFactory
import kotlin.random.Random
import settings.AppSettings.DeviceType
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.TaskGroup
import units.UnitManager
import yo.lib.mp.model.appdata.AppdataRepository
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.MomentWeather
import app.collections.ParamMap

/**
 * Application model: holds the location, landscape and license managers,
 * the repositories and the server setup.
 */
object YoModel {
    const val BETA_SERVER_NAME = "beta"
    const val SERVER_NAME1 = "android1"
    const val SERVER_NAME2 = "android2"
    const val SERVER_NAME3 = "android3"
    const val SERVER_NAME4 = "android4"
    const val SERVER_CLIENT_ID = "android"
    const val LOCATION_SERVER_NAME1 = "location1"
    const val LOCATION_SERVER_NAME2 = "location2"
    const val LOCATION_BETA_SERVER_NAME = "beta_location"

    @JvmField
    val ad = YoAdvertisingModel()

    lateinit var options: Options

    val locationManager = LocationManager()

    val landscapeManager = LandscapeManager()

    val licenseManager = LicenseManager()

    @JvmField
    val landscapeRepo = LandscapeRepository()

    val showcaseRepo = LandscapeShowcaseRepository()

    val appdataRepo = AppdataRepository()

    /**
     * Created on first access, not when the object is initialised.
     */
    @JvmStatic
    val settings: Settings by lazy { SettingsFactory.create() }

    lateinit var remoteConfig: YoRemoteConfig

    /**
     * Shared by requestAccess(), buildAsyncAccess() and isLoaded(), so all of them see the same
     * load.
     */
    var loadTask = LoadTask()

    /**
     * Default edition; isFree() and LicenseManager read it, and UNLIMITED makes licensing skip the
     * billing model.
     */
    @JvmField
    var edition = Edition.UNLIMITED

    @JvmField
    var store = Store.PLAY_STORE

    @JvmField
    var avoidStoreLinking = false

    @JvmField
    var debugWeather: MomentWeather? = null
    @JvmField
    var debugSeasonId: String? = null

    @JvmStatic
    fun buildAsyncAccess(): TaskWaitable {
        var group = TaskGroup()
        group.add(Localizer.loadTask)
        group.add(requestAccess())
        return TaskWaitable(group)
    }

    @JvmStatic
    fun isFree(): Boolean {
        return edition == Edition.FREE
    }

    /**
     * Picks one of the two location servers at random.
     */
    private fun randomiseLocationServerName(): String {
        // Random.nextDouble() returns a value in [0, 1), so each name has an even chance.
        return if (Random.nextDouble() < 0.5) LOCATION_SERVER_NAME1 else LOCATION_SERVER_NAME2
    }

    /**
     * Picks one of the four yo servers at random.
     */
    private fun randomiseYoServerName(): String {
        val random = Random
        val v = random.nextDouble()
        // Quarter-wide bands: v below 0.25 gives SERVER_NAME2, then SERVER_NAME3, then
        // SERVER_NAME4, and 0.75 or above gives SERVER_NAME1. Example: v = 0.6 gives SERVER_NAME4.
        return if (v < 0.25) SERVER_NAME2 else if (v < 0.5) SERVER_NAME3 else if (v < 0.75) SERVER_NAME4 else SERVER_NAME1
    }

    @JvmStatic
    fun start() {
        locationManager.start()
        landscapeManager.start()
        landscapeRepo.start()
    }

    fun isLoaded(): Boolean {
        return loadTask.isFinished()
    }

    fun requestAccess(): LoadTask {
        ThreadUtils.getBackgroundThread().assertThread()
        return loadTask
    }

    fun initYoServers() {
        // beta builds use the beta server, which debug options may override
        val serverName = randomiseYoServerName();
        var url = "https://" + (if (BuildConfig.isBeta) "beta" else serverName) + ".weather-server.example"
        if (BuildConfig.isBeta) {
            val debugOptionsUrl = DebugOptions.serverUrl
            if (debugOptionsUrl != null) {
                url = debugOptionsUrl
            }
        }
        // The client id must already be stored; otherwise checkNotNull throws
        // IllegalStateException and no server is set up.
        val clientId = checkNotNull(GeneralSettings.getClientId())
        YoServer.instantiate(url, clientId)
        YoServer.version = 2
        val params: ParamMap<String, String> = YoServer.params
        params.put("client", SERVER_CLIENT_ID)
        params.put("build",  DeviceType.buildNumber())
        if (store == Store.HUAWEI) {
            params.put("hms", null);
        }
        // Landscape requests reuse the YoServer params map built above, including the client and
        // build entries.
        LandscapeServer.defaultParams = params

        var locationServerName = randomiseLocationServerName()
        // A beta build always uses the beta location server, and the random pick is discarded.
        locationServerName = if (BuildConfig.isBeta) LOCATION_BETA_SERVER_NAME else locationServerName
        YoServer.locationServerUrl = "https://$locationServerName.weather-server.example"
        // the debug options' server address stands for the location, showcase and landscape servers too
        val debugOptionsUrl = (if (BuildConfig.isBeta) DebugOptions.serverUrl else null)?.removeSuffix("/") ?: return
        YoServer.locationServerUrl = debugOptionsUrl
        LoadShowcaseTask.apiServerUrl = debugOptionsUrl
        LandscapeServer.serverUrl = debugOptionsUrl
    }

    class LoadTask : TaskGroup() {

        private fun firstLaunchInitUnitSystem() {
            val defaultUnitSystem = UnitManager.getUnitSystem()
            // The first launch adopts the unit system that UnitManager reports as default and
            // marks the options invalid.
            UnitManager.setCurrent(defaultUnitSystem.id)
            options.invalidate()
        }

        private fun handleFirstLaunch() {
            // stored as the install's version code, which its readers compare (installVersionCode)
            val version = DeviceType.buildNumber()
            GeneralOptions.installVersion = version
            firstLaunchInitUnitSystem()
            AnalyticsFacade.logEvent("host_first_launch", null)
        }

        override fun doInit() {
            // Loading cannot be cancelled once the group is set up.
            isCancellable = false

            // Logging
            add(
                CallbackTask {
                    Logger.info("launchCount=" +
                            YoModel.settings.getLong("launchCount"))
                },
                false, "successive"
            )

            add(YoModel.locationManager.loadTask)

            add(YoModel.landscapeRepo.loadTask)

            // Keeps an Options instance assigned before loading; only a missing one is created
            // here.
            if (!(YoModel::options.isInitialized)) {
                YoModel.options = Options()
            }
            add(YoModel.options.loadTask)
            add(CallbackTask {
                // A missing install version marks a first launch, which records the build number,
                // resets units and logs an analytics event.
                val installedVersion = GeneralOptions.installVersion
                if (installedVersion == null) {
                    handleFirstLaunch()
                }

                // Networking is set up before initYoServers() configures the server addresses.
                YoModelMpAdapter.initNetworking()
                YoModel.initYoServers()
            }, false, "successive")
        }
    }

    const val CURRENT_WEATHER_PRELOAD_TIMEOUT = 2000L
}
