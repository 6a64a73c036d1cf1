/*
 * Hosts a radar map screen: it reads its setup from fragment arguments, builds the map, and once
 * the map is ready wires a TileOverlayController that loads radar frames over it. When the
 * controller reports its time moments, the fragment builds a seek-bar timeline, starts
 * weather-cell loading and enables play, and from then on the seek bar, play button and controller
 * drive each other through listeners. A transparent touch view lets the user drag the timeline
 * from anywhere in the bottom section, and a map touch interceptor lets taps retry tiles that
 * failed. The companion object packs the arguments from remote config and maps location info to a
 * radar category, and onDestroyView tears all of this down so a later onStart can rebuild the map.
 */
package app.radar

import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import ui.ViewAnimator
import weather.cells.WeatherCellsController
import app.compat.dpToPx
import app.compat.getDrawableOrThrow
import app.compat.getRequiredString
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.ThreadUtils
import app.size.Credentials
import settings.AppSettings
import drawables.CheckerboardDrawable
import foreca.ForecaOverride
import app.weather.foreca.ForecaRetrofitWebClient
import app.weather.foreca.ForecaSession
import app.base.BaseFragment
import app.map.TileRectCalculator
import app.host2.HostApp
import app.debug2.Localizer
import app.prompt.Log2
import maps.GoogleMap2
import maps.LatLng2
import maps.MapProjection
import maps.MarkerOptions
import maps.ScreenPoint
import app.radar.tile.LocationCategory
import app.radar.tile.RadarSource
import app.radar.tile.StatefulTileParams
import app.radar.tile.TileOverlayController
import app.prompt.SystemContext
import app.forecast.ForecaRequestFactory
import rs.weather.radar.foreca.model.AuthenticationData
import rs.weather.radar.foreca.model.CapabilitiesData
import app.services.AppServices
import android.util.Base64
import tile.TileState
import app.core.TimeUtils
import app.state.TimedLabel
import ui.ProgressTint
import ui.ViewUtils
import app.check.Assertions
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfo
import yo.lib.utils.GsonUtils
import yo.radar.view.MapTouchInterceptView
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar
import yo.radar.view.TimeLineSeekBar
import yo.radar.view.WeatherCellsBar
import java.io.IOException
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Lifecycle order matters here: onCreate reads arguments and sets credentials, onViewCreated
 * creates the map and controls, onMapReady creates the tile controller, and tileListener finishes
 * the timeline once moments exist.
 */
class RadarFragment : BaseFragment() {
  /**
   * Created only in onMapReady, which is why several callbacks check isInitialized before touching
   * it.
   */
  private lateinit var myTileOverlayController: TileOverlayController
  internal lateinit var myWeatherCellsController: WeatherCellsController
  internal lateinit var myControlBar: RadarTimeControlBar
  private lateinit var myPlayButton: RadarPlayButton
  private lateinit var mySeparatePlayButton: RadarPlayButton
  /**
   * Debug-only text views; they stay null outside dev builds, so their updates are no-ops there.
   */
  private var memInfoView: TextView? = null
  private var tileInfoView: TextView? = null
  private lateinit var map: GoogleMap2
  private lateinit var myMapProjection: MapProjection
  private lateinit var myMapTouchInterceptView: MapTouchInterceptView
  private lateinit var bannerContainer: ViewGroup
  private lateinit var myTimeControlTouchInterceptor: View
  private lateinit var myTimeBadge: TextView
  private lateinit var myLegendSection: View
  /**
   * The resolved location id from the arguments; tileListener selects it to get the time zone used
   * for all timeline labels.
   */
  private lateinit var myLocationId: String
  private lateinit var myApiBaseUrl: String
  private var useAuth = false
  /**
   * 0 or 1 as chosen in buildArguments, and passed unchanged to the TileOverlayController.
   */
  private var radarApi = 1
  private var locationCategory = LocationCategory.UNITED_STATES
  /**
   * Set in onDestroyView and cleared in onViewCreated; it ends the one-second stats loops and
   * makes seek callbacks return early once the view is gone.
   */
  private var isDestroyed = false
  /**
   * True between onMapReady and onDestroyView, so onStart creates the map only when none is loaded
   * yet.
   */
  private var mapReady = false
  /**
   * Set by touchListener when a touch lands on a failed tile, then read and cleared by the
   * touchEvent handler in onMapReady.
   */
  private var interceptedTile: StatefulTileParams? = null

  init {
    retainInstance = false
    logTag = "RadarFragment"
  }

  public override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.radar_fragment, container, false)
  }

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The base URL, network id, content provider id and location id are required; the category,
    // coordinates and api level have defaults.
    val args = requireArguments()
    radarApi = args.getInt("extra_api", 1)
    myLocationId = args.getRequiredString("extra_resolved_location_id")
    myApiBaseUrl = args.getRequiredString("extra_base_url")
    val networkId = args.getRequiredString("extra_network_id")
    val contentProviderId = args.getRequiredString("extra_content_provider_id")
    // Credentials are set globally before any controller is built, so the tile and cell requests
    // made later can use them.
    Credentials.setCredentials(myApiBaseUrl, networkId, contentProviderId)
    myWeatherCellsController = WeatherCellsController()
    // In landscape the weather-cells bar is given an action button.
    myWeatherCellsController.hasActionButton = isLandscape()
    val categoryId: String
    // The category is optional; without it the fragment behaves as for the United States.
    if (args.containsKey("extra_loc_cat")) {
      categoryId = args.getRequiredString("extra_loc_cat")
    } else {
      categoryId = LocationCategory.UNITED_STATES.value
    }
    // This uses the category function in the tile package, which takes the string id, not the
    // companion function that takes LocationInfo.
    locationCategory = app.radar.tile.locationCategoryOf(categoryId)
    val env = arrayOf("radarApi=", radarApi.toString(), "locationCat=", categoryId, "locationId=", myLocationId)
    Log2.log(env.joinToString(" "))
  }

  public override fun onDestroyView() {
    Log2.log("YoRadar::RadarFragment", "onDestroyView")
    // Flag the view as gone first, so the self-reposting stats loops and any pending seek
    // callbacks stop acting on views being torn down.
    isDestroyed = true
    CrashReporter.setBoolKey("myIsDestroyed", true)
    if (this::myTileOverlayController.isInitialized) {
      // Remove tileListener before dispose so a late moments event cannot run setup against a
      // disposed controller.
      myTileOverlayController.timeMomentsReady.remove(tileListener)
      myTileOverlayController.dispose()
    }
    myMapTouchInterceptView.touchEvent.removeAll()
    myMapTouchInterceptView.interceptor = null
    if (this::map.isInitialized) {
      map.dispose()
    }
    // Clearing mapReady makes the next onStart call createMapAndLoadAsync again for the new view.
    mapReady = false
    if (this::myWeatherCellsController.isInitialized) {
      myWeatherCellsController.reset()
    }
    super.onDestroyView()
  }

  public override fun onStart() {
    super.onStart()
    // checkMapService shows an error dialog when the map service is unavailable.
    val isForecaEnabled = checkMapService()
    if (!mapReady && isForecaEnabled) {
      // onViewCreated has already assigned map by now, since the view is created before onStart;
      // the map is only created once per view.
      map.createMapAndLoadAsync(R.id.map)
    }
    map.onStart()
  }

  public override fun onStop() {
    if (this::myTileOverlayController.isInitialized) {
      myTileOverlayController.pause()
    }
    if (this::myControlBar.isInitialized) {
      // Resets the button to its play icon, since pausing the controller stops any running
      // animation.
      myPlayButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
    }
    map.onStop()
    super.onStop()
  }

  public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    isDestroyed = false
    ViewUtils.setVisible(requireView().findViewById<View>(R.id.buy_button) as Button, false)
    val activity = requireActivity()
    // onMapReady is subscribed right after the map object exists, so it runs whenever the async
    // load started in onStart finishes.
    map = AppServices.mapFactory.createScreen(requireActivity())
    map.onMapReady.subscribe(fun(it: Any?) {
      onMapReady(map)
    })
    myMapTouchInterceptView = requireView().findViewById<View>(R.id.map_toch_intercept_view) as MapTouchInterceptView

    Log2.isEnabled = true
    Log2.developerMode = BuildConfig.isDev
    Log2.log("YoRadar::RadarFragment", "onCreate: api url: %s", myApiBaseUrl)
    if (BuildConfig.isDev) {
      requireView().findViewById<View>(R.id.debug_info).setVisibility(View.VISIBLE)
      memInfoView = requireView().findViewById<View>(R.id.tv_meminfo) as TextView
      showMemoryStats()
      tileInfoView = requireView().findViewById<View>(R.id.tv_tile_info) as TextView
      showTileStats()
    }
    setLoading(false)

    mySeparatePlayButton = requireView().findViewById<View>(R.id.top_button) as RadarPlayButton
    ViewUtils.setVisible(mySeparatePlayButton, !isLandscape())
    // Portrait uses the separate top button; bindTimeControls swaps in the control bar's own
    // button when in landscape.
    myPlayButton = mySeparatePlayButton

    myLegendSection = requireView().findViewById<View>(R.id.control_bar_legend)
    // Landscape shows the legend below the map instead of inside the control bar.
    if (isLandscape()) {
      myLegendSection = requireView().findViewById<View>(R.id.landscape_mode_bottom_legend)
    }
    myLegendSection.setVisibility(View.VISIBLE)
    setupLegend(myLegendSection)

    // This must run before setBadgeBackground and the touch listener below, because it assigns
    // myTimeBadge and myControlBar.
    bindTimeControls()
    setBadgeBackground(
      myTimeBadge,
      activity.getDrawableOrThrow(R.drawable.ic_round_rect),
      ContextCompat.getColor(activity, R.color.radar_grey_transparent)
    )
    val timeLineSeekBar = myControlBar.timeLineSeekBar
    val touchInterceptor = requireView().findViewById<View>(R.id.touch_interceptor)
    // The interceptor covers the control area, so a drag that starts anywhere there moves the
    // timeline thumb to the finger.
    touchInterceptor.setOnTouchListener(object : View.OnTouchListener {
      private var isDragging = false
      override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Only a down event can start handling; later events are consumed only while a drag begun
        // here is in progress.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
          if (!isDragging) {
            return false
          }
        }
        when (event.getAction()) {
          MotionEvent.ACTION_MOVE -> {
            timeLineSeekBar.dragTo(event)
            return true
          }

          MotionEvent.ACTION_UP -> {
            isDragging = false
            timeLineSeekBar.stopDrag()
            return true
          }

          MotionEvent.ACTION_DOWN -> {
            // Presses on the play button or over the seek bar's own interactive area fall through
            // to those views.
            if (!isOutsidePlayButton(event)) {
              return false
            }
            if (myControlBar.timeLineSeekBar.isOverInteractiveArea(event)) {
              return false
            }
            isDragging = true
            // startDrag is called before the first dragTo so the thumb jumps to the press point at
            // once.
            timeLineSeekBar.startDrag()
            timeLineSeekBar.dragTo(event)
            return true
          }

          else -> {}
        }
        return true
      }
    })
    myTimeControlTouchInterceptor = touchInterceptor
    myPlayButton.setInactive()
    bannerContainer = requireView().findViewById<View>(R.id.banner) as ViewGroup
    // The banner shows only when the banner rules in showBanner all hold, and its click only shows
    // a toast.
    ViewUtils.setVisible(bannerContainer, showBanner())
    bannerContainer.setOnClickListener { v ->
      Toast.makeText(requireActivity(), "Banner click", Toast.LENGTH_SHORT).show()
    }
  }

  private fun bindTimeControls() {
    myControlBar = requireView().findViewById<View>(R.id.control_bar) as RadarTimeControlBar
    val bottomSection = requireView().findViewById<View>(R.id.bottom_section)
    bottomSection.setVisibility(View.VISIBLE)
    // The portrait badge is the default; landscape replaces it with its own badge view.
    myTimeBadge = requireView().findViewById<View>(R.id.portrait_time_badge) as TextView
    if (isLandscape()) {
      myTimeBadge = requireView().findViewById<View>(R.id.landscape_time_badge) as TextView
    }
    val seekBarWithLabel = myControlBar.timeLineSeekBar
    myWeatherCellsController.weatherCellsBar = seekBarWithLabel.weatherCellsBar
    val isLandscape = isLandscape()
    // The control bar shows its own play button only in landscape, matching the swap of
    // myPlayButton below.
    myControlBar.setPlayVisible(isLandscape)
    if (isLandscape) {
      myPlayButton = myControlBar.playButton
    }
    ViewUtils.setVisible(mySeparatePlayButton, !isLandscape())
    val cellsUpdater = WeatherCellsUpdater(seekBarWithLabel, this)
    // Tapping the bottom section runs the weather-cells updater.
    ViewUtils.setOnClick(bottomSection) { cellsUpdater.invoke() }
    Log2.log("YoRadar::RadarFragment", "onRetry")
    // A retry from the timeline asks the controller to show its overlays again, and a cells retry
    // reloads the weather cells.
    seekBarWithLabel.retryRequested.add(fun(it: Any?) {
      myTileOverlayController.showOverlays()
    })
    seekBarWithLabel.cellsRetryRequested.add(fun(it: Any?) {
      myWeatherCellsController.loadWeather()
    })
  }

  /**
   * Runs each time the controller reports its time moments; it finishes the screen setup that
   * needs those moments.
   */
  private val tileListener: (Any?) -> Unit = fun(it: Any?) {
    Assertions.assertNotNull(myTileOverlayController, "myTileOverlayController is null already")
    if (!this::myTileOverlayController.isInitialized) {
      val isMain = SystemContext.getInstance().isCurrentThread()
      val message = String.format("%s, isMain=%b", "myTileOverlayController is null already", isMain)
      Log2.reportError(IllegalStateException(message))
      return
    }
    // With one moment or none there is no timeline to build, and this guard also keeps
    // setupTimeline from dividing by zero (size - 1).
    if (myTileOverlayController.getMoments().size <= 1) {
      return
    }
    val locationManager = YoModel.locationManager
    val location = Location(locationManager, "radar")
    // The location has to be selected before setupTimeControls, because the timeline reads its
    // time zone from location.info.
    location.select(myLocationId)
    myWeatherCellsController.location = location
    setupTimeControls()

    // Sized after setupTimeControls has filled the control wrapper, so the touch interceptor
    // matches its height.
    syncTimeControlHeight()

    val seekBarWithLabel = myControlBar.timeLineSeekBar
    // Load start and failure callbacks are handed to the cells controller before and after
    // loadWeather, and they drive the timeline's cells state.
    myWeatherCellsController.onLoadStart = LoadingStateSetter(seekBarWithLabel)
    myWeatherCellsController.loadWeather()

    myPlayButton.setActive()
    myWeatherCellsController.onLoadFailed = ErrorStateSetter(this)
    if (!(myWeatherCellsController.loading.value as Boolean)) {
      myWeatherCellsController.loading.add(LoadedStateSetter(this, seekBarWithLabel))
    } else {
      setLoading(false)
    }
  }

  private fun syncTimeControlHeight() {
    val wrapper = requireView().findViewById<View>(R.id.control_wrapper)
    val layoutParams = myTimeControlTouchInterceptor.getLayoutParams()
    // The interceptor takes the wrapper's current height so drags anywhere on the controls reach
    // it.
    layoutParams.height = wrapper.height
    myTimeControlTouchInterceptor.setLayoutParams(layoutParams)

    if (isLandscape()) {
      myLegendSection.setVisibility(View.VISIBLE)
    }
  }

  private fun showMemoryStats() {
    // Dividing by 0x100000 (1048576 bytes) converts bytes to whole megabytes, for example
    // 268435456 bytes shows as 256MB.
    val msg = """
            Memmory stats.
            Total: ${Runtime.getRuntime().maxMemory() / 0x100000L}MB
            Consumed: ${Runtime.getRuntime().totalMemory() / 0x100000L}MB
            YoWindow support team.
            """.trimIndent()
    memInfoView?.setText(msg)
    // Re-posts itself every second on the main thread until isDestroyed is set.
    ThreadUtils.getMainThread().postDelayed({
      if (!isDestroyed) {
        showMemoryStats()
      }
    }, 1000L)
  }

  private fun showTileStats() {
    // Both counts read 0 until onMapReady has created the tile controller.
    val totalCount: Int = if (!this::myTileOverlayController.isInitialized) 0 else myTileOverlayController.getTileCount()
    val requestCount: Int = if (this::myTileOverlayController.isInitialized) myTileOverlayController.getCacheCount() else 0
    val stats = """
            Tiles stats.
            total count: $totalCount
            request count: $requestCount
            """.trimIndent()
    tileInfoView?.setText(stats)
    // Same one-second self-reposting loop as showMemoryStats, stopped by isDestroyed.
    ThreadUtils.getMainThread().postDelayed({
      if (!isDestroyed) {
        showTileStats()
      }
    }, 1000L)
  }

  private val touchPoint = Point()

  // Intercepts touches on tiles that failed to load, so that a tap can retry them.
  private val touchListener =
    { e: MotionEvent ->
      touchPoint.set(e.x.roundToInt(), e.y.roundToInt())
      val p = myMapProjection.fromScreenLocation(ScreenPoint(touchPoint.x, touchPoint.y))
      val visibleBounds = map.getVisibleRegion().latLngBounds
      val params = myTileOverlayController.findTouchedTile(p, visibleBounds)
      if (params == null || params.state != TileState.STATE_ERROR) {
        // Returning false lets the map handle the touch; only tiles in the error state are
        // candidates.
        false
      } else {
        Log2.trace("YoRadar::RadarFragment", "hasInterceptingTile: tile=\${params}")
        // The touched tile is found from geographic coordinates, but the final check compares the
        // tile's computed rectangle with the raw screen position of the touch.
        val bounds = TileRectCalculator.computeRect(myMapProjection, params.baseParams)
        if (bounds.contains(e.rawX, e.rawY)) {
          // Stored so the touchEvent handler in onMapReady can check whether the touch still ends
          // on the same tile before retrying it.
          interceptedTile = params
          Log2.trace("YoRadar::RadarFragment", "intercepting tile touch")
          true
        } else {
          false
        }
      }
    }

  fun onMapReady(googleMap: GoogleMap2) {
    // The map passed in replaces the field set in onViewCreated before anything else uses it.
    map = googleMap
    map.uISettings.zoomControlsEnabled = false
    myMapProjection = map.getMapProjection()

    if (getResources().getBoolean(R.bool.isNightMode)) {
      map.loadStyle(R.raw.mapstyle_night)
    }

    // These defaults are used when buildArguments left the coordinates out because one of them was
    // NaN.
    val latitude = requireArguments().getDouble("extra_lat", 40.705311)
    val longitude = requireArguments().getDouble("extra_long", -74.2581954)
    val p = LatLng2(latitude, longitude)
    // Centres the camera on the location at zoom level 6, and a blue marker is placed on the same
    // point.
    map.moveCamera(p, 6)

    Log2.log("YoRadar::RadarFragment", "onMapReady: locationCat=%s", locationCategory)
    mapReady = true
    val pt = LatLng2(p.latitude, p.longitude)
    val markerOptions = MarkerOptions(R.drawable.ic_map_marker_blue, pt, 0.9f)
    map.addMarkerFromResource(markerOptions)

    val metadataLoader = ForecaRetrofitWebClient(myApiBaseUrl)
    if (useAuth) {
      metadataLoader.setOverrideClient(object : ForecaOverride {
        override fun authentication(): AuthenticationData {
          val result = AuthenticationData()
          result.accessToken = UUID.randomUUID().toString()
          result.expiresIn = 24 * 3600
          result.timestamp = System.currentTimeMillis()
          return result
        }

        override fun capabilities(): CapabilitiesData {
          return this@RadarFragment.loadCapabilities()
        }
      })
    }

    // Request chain: the web client fetches metadata, the session wraps it, and the request
    // factory builds tile requests, honouring whether the map applies transparency itself.
    val session = ForecaSession(metadataLoader)
    val applyTransparencyToTiles = map.getApplyTransparencyToTiles()
    val tileLoader = ForecaRequestFactory(session, applyTransparencyToTiles)
    myTileOverlayController = TileOverlayController(map, locationCategory, radarApi, tileLoader)
    myTileOverlayController.acceptTileMetadataBytes(CheckerboardDrawable.createIconPng(requireActivity(), false))
    myTileOverlayController.acceptTileBytes(CheckerboardDrawable.createIconPng(requireActivity(), true))

    // Frame changes move the seek bar, so playback and the timeline stay in step without the user
    // touching it.
    myTileOverlayController.frameIndexChanged.add(fun(index: Int?) {
      setTimeLineProgress(checkNotNull(index))
    })
    // When playback stops the time badge is hidden and the button goes back to its play state;
    // when it starts the badge shows the current frame's time.
    myTileOverlayController.playStopped.add(fun(it: Any?) {
      hideTimeBadge()
      myPlayButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
    })
    myTileOverlayController.playStarted.add(fun(it: Any?) {
      updateTimeBadge(myControlBar.timeLineSeekBar.seekBarWithLabel.progress)
    })
    myTileOverlayController.setZoomListener { level: Int ->
      if (BuildConfig.isDebug) {
        Toast.makeText(getActivity(), "Zoom changed to $level", Toast.LENGTH_SHORT).show()
      }
    }

    // Interception and handling are split: touchListener decides whether to take the touch, and
    // this handler retries the tile only when the touch still falls inside it.
    myMapTouchInterceptView.interceptor = touchListener
    myMapTouchInterceptView.touchEvent.add(fun(event: MotionEvent?) {
      checkNotNull(event)
      val params = checkNotNull(interceptedTile)
      val bounds = TileRectCalculator.computeRect(myMapProjection, params.baseParams)
      if (bounds.contains(event.rawX, event.rawY)) {
        myTileOverlayController.onTileTouched(params)
      }
      // Cleared after each handled touch, so the next touch must be intercepted again.
      interceptedTile = null
    })

    myTileOverlayController.capabilitiesFailed.add(fun(it: Any?) {
      // The callback can arrive after the fragment has detached; with no activity there is nothing
      // to update.
      if (getActivity() == null) return
      setLoading(false)
      myControlBar.timeLineSeekBar.state = TimeLineSeekBar.State.ERROR
      // Posting the toast to the control bar shows it after the current event, on the main thread.
      myControlBar.post {
        val toast: Toast = Toast.makeText(getActivity(), Localizer.translate("Network error"), Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
      }
    })
    myTileOverlayController.loadRequested.add(fun(message: String?) {
      Log2.log("YoRadar::RadarFragment", "onLoadingStarted: %s", message)
      setLoading(true)
    })
    myTileOverlayController.tilesLoaded.add(fun(it: Any?) {
      Log2.log("YoRadar::RadarFragment", "onLoadingFinished")
      setLoading(false)
    })

    // Subscribed before showOverlays so the listener is in place before overlays are requested.
    myTileOverlayController.timeMomentsReady.subscribe(tileListener)
    myTileOverlayController.showOverlays()

    // The cells controller gets the overlay controller only after it has been fully wired.
    myWeatherCellsController.overlayController = myTileOverlayController

    // These buttons call controller actions directly: reset, debug overlay, zoom, disabling the
    // request factory, and a state dump.
    requireView().findViewById<View>(R.id.reset_tiles).setOnClickListener(object : OnClickListener {
      public override fun onClick(v: View?) {
        myTileOverlayController.resetCurrentOverlay()
      }
    })
    requireView().findViewById<View>(R.id.show_debug_tiles).setOnClickListener(object : OnClickListener {
      public override fun onClick(v: View?) {
        myTileOverlayController.toggleDebugOverlay()
      }
    })
    requireView().findViewById<View>(R.id.zoom_in).setOnClickListener(object : OnClickListener {
      public override fun onClick(v: View?) {
        myTileOverlayController.zoomIn()
      }
    })
    requireView().findViewById<View>(R.id.zoom_out).setOnClickListener(object : OnClickListener {
      public override fun onClick(v: View?) {
        myTileOverlayController.zoomOut()
      }
    })
    requireView().findViewById<View>(R.id.test1).setOnClickListener(object : OnClickListener {
      public override fun onClick(v: View?) {
        myTileOverlayController.requestFactory.disabled = true
      }
    })
    requireView().findViewById<View>(R.id.dump_state).setOnClickListener(object : OnClickListener {
      public override fun onClick(v: View?) {
        myTileOverlayController.dumpState()
      }
    })
  }

  private fun checkMapService(): Boolean {
    // When the map service is missing an error dialog is shown.
    if (map.isMapServiceAvailable()) {
      return true
    }
    map.showErrorDialog()
    return true
  }

  private fun loadCapabilities(): CapabilitiesData {
    try {
      // Reads a bundled JSON response from the app's assets and parses it with Gson; an
      // IOException while reading is rethrown wrapped in an Error.
      val stream = requireActivity().getAssets().open("radar/capabilities_response.json")
      val bytes = stream.readBytes()
      val json = String(bytes, Charsets.UTF_8)
      val result: CapabilitiesData = GsonUtils.fromJson(json, CapabilitiesData::class.java)
      return result
    } catch (e: IOException) {
      throw Error(e)
    }
  }

  fun setTimeLineProgress(index: Int) {
    // Ignores late frame updates after the view is gone, and before bindTimeControls has created
    // the control bar.
    if (isDestroyed) return
    if (this::myControlBar.isInitialized) {
      myControlBar.timeLineSeekBar.setProgress(index)
    }
  }

  /**
   * Called from the timeline listener with a moment index; only user moves switch the displayed
   * moment.
   */
  fun onSeekChanged(index: Int, isUser: Boolean) {
    if (isDestroyed) return
    if (isUser) {
      // The index is the seek bar progress, which setupTimeline mapped one-to-one onto getMoments,
      // with max size - 1.
      val moment = myTileOverlayController.getMoments()[index]
      myTileOverlayController.switchTimeMoment(moment)
      // A user seek stops playback, so the button goes back to its play state.
      myPlayButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
    }
    if (!this::myTileOverlayController.isInitialized) return
    // The badge follows the thumb while playing or dragging; other programmatic moves leave it
    // alone.
    if (myTileOverlayController.isPlaying() || isUser) {
      updateTimeBadge(index)
    }
  }

  fun onSeekStart() {
    Log2.log("YoRadar::RadarFragment", "onStartTackingTouch")
    // The controller is told when tracking starts and stops, and stopping also hides the time
    // badge.
    myTileOverlayController.onStartTrackingTouch()
  }

  fun onSeekStop() {
    Log2.log("YoRadar::RadarFragment", "onStopTrackingTouch")
    hideTimeBadge()
    myTileOverlayController.onStopTrackingTouch()
  }

  private fun updateTimeBadge(index: Int) {
    val moment = myTileOverlayController.getMoments()[index]
    val timeMillis = moment.millis
    // Times are stored in GMT and shown in the selected location's time zone, which tileListener
    // set before the timeline existed.
    val info = checkNotNull(myWeatherCellsController.location.info)
    val localTime = TimeUtils.gmtToLocal(timeMillis, info.timeZone)
    var text = TimeLineSeekBar.formatTime(localTime)
    // A moment marked as now is shown as LIVE, except when the source is NWS_RADAR, where the
    // clock time is kept.
    if (myTileOverlayController.getSource() != RadarSource.NWS_RADAR && moment.isNow) {
      text = Localizer.translate("LIVE")
    }
    myTimeBadge.setText(text)
    myTimeBadge.setVisibility(View.VISIBLE)
  }

  private fun hideTimeBadge() {
    // Only a visible badge is animated out, so repeated stop events do not restart the animation.
    if (myTimeBadge.getVisibility() == View.VISIBLE) {
      ViewAnimator.hideView(myTimeBadge)
    }
  }

  private fun setupTimeline() {
    val seekBarWithLabel = myControlBar.timeLineSeekBar
    val moments = myTileOverlayController.getMoments()
    if (moments.isEmpty()) return
    val myTextLive = Localizer.translate("LIVE")
    // Index of the first moment marked as now; it stays -1 when none is marked, and that value
    // goes to setProgress below.
    var iNow = -1
    for (i in moments.indices) {
      if (moments[i].isNow) {
        iNow = i
        break
      }
    }

    // One seek step per moment, so for 5 moments the maximum is 4.
    seekBarWithLabel.setMax(moments.size - 1)
    val labels = ArrayList<TimedLabel>()
    val info = checkNotNull(myWeatherCellsController.location.info)
    var index = 0
    for (moment in moments) {
      val label = if (moment.isNow) {
        myTextLive
      } else {
        TimeLineSeekBar.formatTime(TimeUtils.gmtToLocal(moment.millis, info.timeZone))
      }
      // Each label's position along the bar is index / (size - 1); with 5 moments the labels sit
      // at 0, 0.25, 0.5, 0.75 and 1.0.
      val progress = index.toFloat() / (moments.size - 1)
      labels.add(TimedLabel(label, moment.isNow, moment.millis, progress))
      index++
    }

    seekBarWithLabel.setValues(labels)
    seekBarWithLabel.setProgress(iNow)

    seekBarWithLabel.setProgressChangeListener(object :
      TimeLineSeekBar.ProgressChangeListener {
      // Starts at the now index so the initial setProgress does not count as a change.
      private var lastProgress = iNow

      public override fun onStartTrackingTouch(seekBar: SeekBar?) {
        onSeekStart()
      }

      public override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Repeated reports of the same progress are dropped, so each moment switch happens once.
        if (lastProgress == progress) {
          return
        }
        lastProgress = progress
        onSeekChanged(progress, fromUser)
      }

      public override fun onStopTrackingTouch(seekBar: SeekBar?) {
        onSeekStop()
      }
    })
  }

  private fun setupTimeControls() {
    val seekBarWithLabel = myControlBar.timeLineSeekBar
    // Marks the timeline loaded and gives it the location's time zone before labels are built from
    // it.
    seekBarWithLabel.state = TimeLineSeekBar.State.LOADED
    val info = checkNotNull(myWeatherCellsController.location.info)
    seekBarWithLabel.timeZone = info.timeZone
    setupTimeline()

    // Play and pause requests from whichever button is active go to the controller.
    myPlayButton.playRequested.add(fun(arg: Any?) {
      myTileOverlayController.onPlayClick()
    })
    myPlayButton.pauseRequested.add(fun(arg: Any?) {
      myTileOverlayController.pause()
    })

    val bar: WeatherCellsBar = seekBarWithLabel.weatherCellsBar
    myWeatherCellsController.weatherCellsBar = bar
    // The wrapper is laid out again after the timeline and cells bar have changed its content.
    requireView().findViewById<View>(R.id.control_wrapper).requestLayout()
  }

  /**
   * @return true when pressed outside of the play button.
   */
  private fun isOutsidePlayButton(e: MotionEvent): Boolean {
    val bounds = Rect()
    // Both the global visible rectangle and rawX/rawY are screen coordinates, so they can be
    // compared directly.
    myPlayButton.getGlobalVisibleRect(bounds)
    return !bounds.contains(e.rawX.toInt(), e.rawY.toInt())
  }

  private fun setupLegend(legendSection: View) {
    val ids = intArrayOf(R.id.section_1, R.id.section_2, R.id.section_3)
    // Each inner array is the left-to-right gradient for the section at the same index in ids and
    // label, so the three arrays must stay in the same order.
    val colors = arrayOf(
      intArrayOf(
        -16719486,
        -16725931,
        -16734911,
        -16742601,
        -16749006,
        -16752856,
        -5376,
        -695296,
        -1376116,
        -8650628
      ),
      intArrayOf(-14114, -7599511),
      intArrayOf(-12783366, -16449451)
    )
    val label = arrayOf(
      Localizer.translate("Rain"),
      Localizer.translate("Sleet"),
      Localizer.translate("Snow")
    )
    for (i in 0 until 3) {
      val v: View = legendSection.findViewById(ids[i])
      val icon: View = v.findViewById(R.id.image)
      // Reverses the gradient in place for right-to-left layouts; the arrays are new on every
      // call, so they are never reversed twice.
      mirrorIfRtl(colors[i])
      val drawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors[i])
      drawable.cornerRadius = getResources().getDimensionPixelSize(R.dimen.radar_legend_corner_radius)
        .toFloat()
      icon.setBackground(drawable)
      val textView: TextView = v.findViewById(R.id.title)
      textView.setText(label[i])
      // On small screens the middle section's colour bar is widened to its text width minus both
      // margins, but at least 60dp; for example text 300px, margin 16px and 60dp = 120px gives
      // 268px.
      if (i == 1 && AppSettings.DeviceType.isSmallScreen()) {
        // Measuring with unspecified specs (0, 0) gives the text's natural width before layout.
        textView.measure(0, 0)
        val textWidth = textView.measuredWidth
        val layoutParams = icon.getLayoutParams()
        val textMargin = getResources().getDimensionPixelSize(R.dimen.base_content_margin)
        layoutParams.width = max(dpToPx(60, requireActivity()).toInt(), textWidth - textMargin * 2)
        icon.setLayoutParams(layoutParams)
      }
    }
  }

  private fun mirrorIfRtl(values: IntArray) {
    if (getResources().getBoolean(R.bool.is_rtl)) {
      // Swaps mirrored pairs up to the middle; for 5 values indexes 0 and 1 swap with 4 and 3 and
      // the middle stays put.
      for (i in 0..<(values.size / 2)) {
        val temp = values[values.size - 1 - i]
        values[values.size - 1 - i] = values[i]
        values[i] = temp
      }
    }
  }

  private val isLicensed: Boolean
    get() {
      return YoModel.licenseManager.isUnlimited
    }

  private fun isLandscape(): Boolean {
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
  }

  private fun showBanner(): Boolean {
    // The banner needs all three: no unlimited license, portrait orientation, and a debug build.
    return !this.isLicensed && !isLandscape() && BuildConfig.isDebug
  }

  private fun setLoading(value: Boolean) {
    // The tint and the section background are set again on every call, alongside the visibility
    // change.
    val progressBar = requireView().findViewById<View>(R.id.progress_bar) as ProgressBar
    ProgressTint.setColor(progressBar, R.color.radar_progress_color)
    ViewUtils.setVisible(progressBar, value)
    requireView().findViewById<View>(R.id.horizontal_progress_section)
      .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.radar_grey_transparent))
  }

  companion object {
    /**
     * Builds the argument bundle that onCreate reads; coordinates are stored only when neither is
     * NaN, otherwise onMapReady uses its defaults.
     */
    fun buildArguments(lat: Double, lon: Double, locationCategory: LocationCategory, resolvedId: String?): Bundle {
      val arguments = Bundle()
      if (!lat.isNaN() && !lon.isNaN()) {
        arguments.putDouble("extra_lat", lat)
        arguments.putDouble("extra_long", lon)
      }
      val remoteConfig = HostApp.getInstance().getSettings()
      // The api level is 0 only for United States locations while the remote flag is off; every
      // other case gets 1.
      val radarApi = if (locationCategory == LocationCategory.UNITED_STATES && !remoteConfig.getBoolean("foreca_radar_us_enabled")) 0 else 1
      arguments.putString("extra_loc_cat", locationCategory.value)
      val baseUrl = remoteConfig.getString("foreca_radar_base_url")
      var networkId = remoteConfig.getString("network_id_new")
      // A missing remote value becomes an empty string before decoding.
      if (networkId == null) networkId = ""
      val decodedNetworkId = decodeParam(networkId)
      var contentProviderId = remoteConfig.getString("content_provider_id_new")
      if (contentProviderId == null) contentProviderId = ""
      val decodedContentProviderId = decodeParam(contentProviderId)
      arguments.putInt("extra_api", radarApi)
      arguments.putString("extra_base_url", baseUrl)
      arguments.putString("extra_network_id", decodedNetworkId)
      arguments.putString("extra_content_provider_id", decodedContentProviderId)
      arguments.putString("extra_resolved_location_id", resolvedId)
      return arguments
    }

    /**
     * Decodes the Base64 text, passes the bytes to xorBytes, and reads the result as UTF-8;
     * malformed Base64 makes Base64.decode throw IllegalArgumentException, which yields null.
     */
    private fun decodeParam(param: String): String? {
      try {
        val decoded = Base64.decode(param, Base64.DEFAULT)
        xorBytes(decoded)
        return String(decoded, Charsets.UTF_8)
      } catch (ignored: IllegalArgumentException) {
        // this is when the source data not valid.
        return null
      }
    }

    fun xorBytes(data: ByteArray) {
      val xor = StringBuffer()
      val key = "Add your photo to YoWindow"
      val keyBytes = key.length
      for (i in data.indices) {
        xor.append((data[i].toInt() xor key[i % keyBytes].code).toByte())
      }
    }

    private fun setBadgeBackground(view: View, background: Drawable, color: Int) {
      // The drawable is copied through its constant state and mutated so that changing its colour
      // does not alter other users of the same resource.
      val mutated = checkNotNull(background.getConstantState()).newDrawable().mutate()
      // A background that is not a GradientDrawable is left unset.
      if (mutated is GradientDrawable) {
        mutated.setColor(color)
        view.setBackground(mutated)
      }
    }

    /**
     * Checks run in order: USA first, then the European radar country list, then two fixed country
     * ids, with OTHER when none match.
     */
    fun locationCategoryOf(info: LocationInfo): LocationCategory {
      var locationCategory = LocationCategory.OTHER
      val countryId = info.countryId
      if (info.isUsa()) {
        locationCategory = LocationCategory.UNITED_STATES
      } else if (LocationConstants.isForecaEuropeanRadarCountry(countryId)) {
        locationCategory = LocationCategory.EU
      } else if ("1861060" == countryId) {
        locationCategory = LocationCategory.JAPAN
      } else if ("2077456" == countryId) {
        locationCategory = LocationCategory.AUSTRALIA
      }
      return locationCategory
    }
  }
}
