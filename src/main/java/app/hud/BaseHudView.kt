/*
 * Abstract HUD screen over the landscape view: initialize wires alarm and trial callbacks,
 * gestures, the hud child and landscape listeners, calls the subclass's buildViews, then creates
 * the debug panel controllers. It follows the current landscape through landscapeChanged, moving
 * its contextChangeEvent subscription so updateHudConflictPosition can recompute hudReadConflict.
 * Message bubbles fade the hud out while they play and are counted, so activeStateEvent fires when
 * the count crosses zero. Swipes (onHudSwipe, setHudProgress, updateLayout) drive the inspector
 * folder's morph and lock the forecast panel and time bar until layout. doBeforeChildrenDispose
 * removes the listeners and disposes what initialize made.
 */
package app.hud

import android.content.Intent
import app.animation.ObjectProperties
import app.animation2.ObjectAnimator
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.TimeUtils
import app.debug.HeroHint
import app.debug.InspectorHudController
import app.debug.NanoMonitor
import app.debug.ParallaxDebugPanel
import app.debugpanel.DebugPanelController
import app.format.LandscapeContentFragment
import md.RunnableDisplay
import app.gl.render.SmoothGradientCover
import app.gl.render.UiTheme
import app.guides.LandscapeTrialPromo
import app.guides.StartupTutorials
import app.main.SparkEffect
import app.main.MainFragment
import settings.AppSettings
import app.social.SocialLinkBar
import app.startup.StartupController
import app.ui.skins.PullRefreshController
import common.Options2
import app.hud2.LandscapeScreen
import football.BadgeContainer
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.ui.SelectionState
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Sprite
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.UiOptions

abstract class BaseHudView(awin: LandscapeContentFragment) : LandscapeScreen(awin) {
    override val window = awin
    @JvmField
    val activeStateEvent = Signal<Event>()

    @JvmField
    protected val background = Sprite()
    /**
     * Top edge, in local coordinates, from which bubbles and the heart panel are placed.
     */
    var topOffset = 0f

    /**
     * The layout's gap between blocks and its side margin, set by the screen's layout.
     */
    var gap = 0f
    var margin = 0f

    /**
     * The HUD's view state: whether the landscape preview dialog (LandscapeSelectDialog) shows.
     */
    val viewState = Options2(false)

    /**
     * The max passed to the last onHudSwipe; setHudProgress subtracts it so the morph phase starts
     * from inspectorProgress.
     */
    private var scrollBase = 0f
    /**
     * NaN never equals itself, so the first animatePanelY call always starts the tween.
     */
    private var panelY = Float.NaN

    /**
     * Set by onHudSwipe when the swipe should morph the inspector folder; setHudProgress follows
     * it, and updateLayout settles and clears it.
     */
    private var inspectorTransitionPending = false
    /**
     * Morph phase at the start of the swipe: 1 if the folder is open, 0 if closed, or the manual
     * phase if one is in progress.
     */
    private var inspectorProgress = 0f

    /**
     * Bubbles started by showMessage that have not yet been removed.
     */
    private var activeMessageCount = 0
    /**
     * Landscape whose contextChangeEvent holds hudUpdateListener, kept so the listener can be
     * taken off the old landscape after a change.
     */
    private var watchedLandscape: Landscape? = null
    protected var gameView: RunnableDisplay? = null
    private var bottomCover: SmoothGradientCover? = null
    private var slideTween: ObjectAnimator? = null
    var locationText: LocationTextWidget? = null
        protected set
    protected var overlayController: PullRefreshController? = null
    private lateinit var gestures: LandscapeGestureController

    lateinit var copyrightBar: SocialLinkBar
        protected set
    protected lateinit var timeBarContainer: DisplayObjectContainer

    lateinit var debugPanelController: DebugPanelController
        protected set
    lateinit var parallaxPanelController: ParallaxDebugPanel
        protected set
    lateinit var alarmPromptController: AlarmPromptController
        protected set
    lateinit var eventBox: BadgeContainer
    lateinit var nanoMonitor: NanoMonitor
    lateinit var hudReadConflict: SelectionState
        private set
    lateinit var forecastPanelController: ForecastPanelHolder
        protected set
    lateinit var timeBarController: TimeBarController
        protected set
    lateinit var infoFlowController: HudLayout
        protected set
    lateinit var inspectorFolderController: InspectorHudController
        protected set
    lateinit var timeIndicatorController: TimeIndicatorHolder
        protected set
    lateinit var liveButtonController: LiveButtonController
        protected set
    lateinit var precipitationChanceController: PrecipitationChanceController
        protected set
    lateinit var restoreLandscapeViewButtonController: RestoreViewController
        protected set
    lateinit var reportWeatherButton: ReportWeatherButton
        protected set

    /**
     * Compares by identity, so a repeated event for the same landscape only recomputes the
     * conflict index and does not subscribe again.
     */
    private val landscapeChangeListener = EventListener<Event2> {
        if (watchedLandscape !== landscape) {
            watchedLandscape?.contextChangeEvent?.removeListener(hudUpdateListener)
            watchedLandscape = landscape
            landscape.contextChangeEvent.addListener(hudUpdateListener)
        }
        updateHudConflictPosition()
    }
    private val hudUpdateListener = EventListener<Any?> { updateHudConflictPosition() }

    /**
     * The isDisposed check runs inside the post, because the screen may be disposed before the
     * posted block runs.
     */
    protected val reloadListener = EventListener<Event2?> {
        TimeUtils.getBackgroundThread().post { if (!isDisposed) showMainScreen() }
    }

    init {
        background.setColor(0)
    }

    /**
     * Builds a HeroHint but does not start it. It sits at the horizontal center, a fifth of the
     * way from topOffset to the ground line: with topOffset 100 and the ground at 600, y is 200.
     * It scales from 1.2 to 2.4 over 4000 ms. The hud fades to 0 over one second and back to 1
     * over two seconds once the bubble fades out.
     */
    private fun createMessageBubble(text: String): HeroHint {
        val uiManager = window.landscapeView.stage.uiManager
        val theme = uiManager.theme as UiTheme
        val view = landscape.getLandscapeView()
        val container = checkNotNull(view.content)
        // groundY is in the landscape content's coordinates, so it goes to global space and then
        // into this view's space.
        tempPoint.y = view.groundY()
        container.localToGlobal(tempPoint, tempPoint)
        globalToLocal(tempPoint, tempPoint)
        val y = tempPoint.y
        val bubble = HeroHint(theme, this)
        bubble.positionX = width / 2f
        bubble.positionY = topOffset
        // If the ground line is NaN or not below topOffset, the bubble stays at topOffset.
        if (!y.isNaN() && topOffset < y) {
            bubble.positionY = topOffset + (y - topOffset) * 0.2f
        }
        bubble.setAnchor(HeroHint.defaultAnchor())
        bubble.setStartScale(1.2f)
        bubble.setEndScale(2.4f)
        bubble.setDuration(4000)
        val floatValue = uiManager.styleValue("alpha") as Float
        val color = uiManager.styleValue("color")
        // A missing color is recorded with the UI scheme as a crash key, then error throws
        // IllegalStateException.
        if (color == null) {
            CrashReporter.setStringKey("scheme", uiManager.scheme().toString())
            error("color is null, see scheme variable")
        }
        bubble.setColor(color as Int)
        bubble.alpha = floatValue
        val v = bubble.view
        v.setText(text)
        v.setMaxWidth(600 * uiManager.dpScale)
        val overlay = hud
        val fadeOut = ObjectProperties.alphaAnimator(overlay)
        fadeOut.setFloatValues(0f)
        fadeOut.setDuration(1000)
        fadeOut.start()
        bubble.onFadeOut.addOnceListener(object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                // The bubble can outlive the screen, so no fade-in is started on a disposed view.
                if (isDisposed) return

                val fadeIn = ObjectProperties.alphaAnimator(overlay)
                fadeIn.setFloatValues(1f)
                fadeIn.setDuration(2000)
                fadeIn.start()
            }

        })
        return bubble
    }

    /**
     * Starts a LandscapeTrialPromo guide through the window's startupTutorials; an id not in
     * LandscapeInfoCollection throws.
     */
    private fun selectLandscape(landscapeId: String, trialActive: Boolean) {
        val info = LandscapeInfoCollection.get(landscapeId) ?: error("Required value was null.")
        val controller = window.startupTutorials
        val promo = LandscapeTrialPromo(controller, info.id)
        promo.trialActive = trialActive
        controller.startGuide(promo)
    }

    /**
     * Dispatches only on a move between zero and nonzero: going from 1 to 2 is silent, while 1 to
     * 0 dispatches.
     */
    private fun setActiveMessageCount(count: Int) {
        if (activeMessageCount == count) return
        val wasActive = hasActiveMessages()
        activeMessageCount = count
        if (wasActive != hasActiveMessages()) activeStateEvent.dispatch(null)

    }

    /**
     * checkNotNull throws if no game was ever added. gameView keeps its value after removal, which
     * is why overlayState checks the game's parent.
     */
    fun removeGame() {
        removeChild(checkNotNull(gameView))
        invalidate()
    }

    fun addGame(game: RunnableDisplay) {
        addChild(game)
        gameView = game
        invalidate()
        apply()
    }

    /**
     * Makes a heart SparkEffect that spans the full width from topOffset down to the ground line
     * and is at least 200 dp tall. A shorter band grows about its center: with scale 1, a 120-tall
     * band at y 300 becomes 200 tall at y 260. Scales are set so a heart is 20 dp wide at the
     * least and twice that at the most.
     */
    fun createHeartPanel(): SparkEffect {
        val panelWidth = width
        var panelHeight = height
        val tmpY = topOffset
        val view = landscape.getLandscapeView()
        val container = checkNotNull(view.content)
        val p = Point2()
        p.y = view.groundY()
        container.localToGlobal(p, p)
        globalToLocal(p, p)
        val hudBoundary = p.y
        if (!hudBoundary.isNaN() && topOffset < hudBoundary) {
            // Applied only when the ground line lies below topOffset; otherwise the full view
            // height is kept.
            panelHeight = hudBoundary - tmpY
        }
        val currentStage = stage ?: error("Required value was null.")
        val scale = currentStage.uiManager.dpScale
        val minMenuItemHeight = 200 * scale
        var yTran = tmpY
        if (panelHeight < minMenuItemHeight) {
            yTran -= (minMenuItemHeight - panelHeight) / 2
            panelHeight = minMenuItemHeight
        }

        val heartPanel = SparkEffect(landscapeHost.context)
        heartPanel.sparkSymbol = "Heart"
        heartPanel.setX(0f)
        heartPanel.setY(yTran)
        heartPanel.width = panelWidth
        heartPanel.height = panelHeight
        // Heart size comes from the sprite tree of the landscape share task, which must already be
        // loaded.
        val frames = checkNotNull(CoreStage.instance.coreTexturesRepo.landscapeShareTask.spriteTree)
        val dropSprite = frames.findDisplayObject(heartPanel.sparkSymbol) as Sprite
        val defaultDropHeight = 20f * scale
        heartPanel.minScale = defaultDropHeight / dropSprite.width
        heartPanel.maxScale = heartPanel.minScale * 2f
        // Dark skies get a dimmer peak.
        heartPanel.peakAlpha = if (landscapeHost.context.skyLightModel.isDark()) 0.15f else 0.45f
        heartPanel.durationMs = 6000
        heartPanel.maxSparks = 7
        return heartPanel
    }

    /**
     * The count rises before start and drops once on onRemoved, so hasActiveMessages stays true
     * for the whole life of the bubble.
     */
    fun showMessage(s: String) {
        val bubble = createMessageBubble(s)
        bubble.onRemoved.addOnceListener(object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                setActiveMessageCount(activeMessageCount - 1)
            }
        })
        setActiveMessageCount(activeMessageCount + 1)
        bubble.start()
    }

    /**
     * The cast is nullable, so a null fragment is simply skipped.
     */
    protected open fun showMainScreen() {
        val controller = window.fragment as MainFragment?
        if (controller != null) {
            controller.openLocations()
        }
    }

    /**
     * Converts the manifest's hudConflictLevel from landscape units into a row in this view: level
     * times vectorScale, minus the location shift's y, times the content scale, plus height. With
     * level 10, vectorScale 2, shift y 5, scale 3 and height 800, the result is (20 - 5) * 3 + 800
     * = 845. A level of -1 stores -1.
     */
    open fun updateHudConflictPosition() {
        val info = landscape.getInfo() ?: error("Required value was null.")
        val conflictLevel = info.manifest.defaultView.hudConflictLevel
        val index = if (conflictLevel == -1) -1
        else {
            val r = landscape.getLandscapeView()
            // The view has its content once attached; its layout then dispatches the change again.
            val scale = r.content?.scale ?: return
            val pos = (-r.getLocationShift().y + conflictLevel * r.vectorScale)
            (height + pos * scale).toInt()
        }
        hudReadConflict.index = index
    }

    /**
     * Created on the first call with direction 3 and reused after that.
     */
    protected fun getBottomCover(): SmoothGradientCover {
        return bottomCover ?: SmoothGradientCover()
                .apply { direction = 3 }
                .also { bottomCover = it }
    }

    open fun setHudInteractive(value: Boolean) {
        background.setInteractive(value)
    }

    open fun setHudVisible(value: Boolean) {
        updateHudLayer(value, ORDER_ABOVE)
    }

    /**
     * The index sets where the backdrop goes: just above hud for ORDER_ABOVE, otherwise at hud's
     * own index, which places it beneath hud. value is passed on to nestChild.
     */
    open fun updateHudLayer(value: Boolean, order: Int) {
        val index = if (order == ORDER_ABOVE) children.indexOf(hud) + 1 else children.indexOf(hud)
        DisplayUtil.nestChild(this, background, value, index)
        background.setAlpha(0.5f)
        invalidate()
    }

    /**
     * The pinch gesture over the landscape, made in initialize.
     */
    fun gestureController(): LandscapeGestureController = gestures

    /**
     * What lies over the HUD: 0 nothing, 1 a game (addGame) until it is removed.
     */
    fun overlayState(): Int = if (gameView?.parent === this) 1 else 0

    fun hasActiveMessages(): Boolean {
        return activeMessageCount != 0
    }

    fun onDoubleTouch(e: Event?) {
        // The cast throws on a null event; only debug and test builds hand off to the
        // MainFragment's test prompts and mark the event consumed.
        e as Event
        if (BuildConfig.isDebug || BuildConfig.isTestBuild) {
            (window.fragment as MainFragment).handleTestPrompts()
            e.consumed = true
        }
    }

    /**
     * Slides hud vertically over 250 ms. The first call creates the tween and jumps hud straight
     * to value. Later calls retarget the tween, cancelling it if it is running, and restart it. A
     * repeated value is ignored.
     */
    protected fun animatePanelY(value: Float) {
        if (panelY == value) return
        panelY = value
        val tween = slideTween ?: ObjectProperties.yProperty(hud)
            .also {
                it.setDuration(250)
                slideTween = it
                hud.setY(value)
            }
        tween.setFloatValues(value)
        if (tween.isRunning()) tween.cancel()
        tween.start()
    }

    protected abstract fun buildViews()

    /**
     * Order matters here: hudReadConflict and the landscape subscription exist before buildViews,
     * and the debug panel controllers are created after it. Alarm events open the alarm list
     * through a background-thread post with FLAG_ACTIVITY_CLEAR_TOP.
     */
    override fun initialize(preloadTask: StartupController) {
        super.initialize(preloadTask)
        landscapeController.alarmEvents
            .add {
                TimeUtils.getBackgroundThread().post {
                    val intent = Intent(window.context, AlarmListActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    window.context.startActivity(intent)
                }
            }

        // Trial notifications start the promo guide only while the window's fragment is a
        // MainFragment.
        landscapeController.notifyCallback = { landscapeId, trialActive ->
            if (window.fragment is MainFragment) {
                selectLandscape(landscapeId, trialActive)
            }
        }
        landscapeHost.onDoubleTap.addFunction(::onDoubleTouch)
        gestures = LandscapeGestureController(landscapeHost)
        gestures.start()
        addChild(hud)

        copyrightBar = SocialLinkBar(this)

        eventBox = BadgeContainer(window)
        nanoMonitor = NanoMonitor(window.landscapeView.renderStage)
        hudReadConflict = SelectionState()
        landscapeHost.landscapeChanged.addListener(landscapeChangeListener)
        watchedLandscape = landscape
        // Subscribes to the first landscape directly, since landscapeChangeListener runs only on
        // later changes.
        watchedLandscape!!.contextChangeEvent.addListener(hudUpdateListener)

        buildViews()

        debugPanelController = DebugPanelController(window)
        debugPanelController.subscribe()
        parallaxPanelController = ParallaxDebugPanel(window)
        parallaxPanelController.init()
        threadController.ensureStarted()

    }

    /**
     * The landscape listeners are always removed. The objects created in initialize are disposed
     * only when isPreloaded. A bound reference to onDoubleTouch on the same receiver compares
     * equal, so removeFunction matches the one that was added.
     */
    override fun doBeforeChildrenDispose() {
        background.dispose()
        landscapeHost.landscapeChanged.removeListener(landscapeChangeListener)
        watchedLandscape?.contextChangeEvent?.removeListener(hudUpdateListener)
        watchedLandscape = null
        if (isPreloaded) {
            landscapeHost.onDoubleTap.removeFunction(::onDoubleTouch)
            gestureController().dispose()
            eventBox.dispose()
            nanoMonitor.dispose()
            debugPanelController.unsubscribe()
            parallaxPanelController.dispose()
        }
        super.doBeforeChildrenDispose()
    }


    override fun updateLayout() {
        // A pending transition is settled once: a phase strictly between 0 and 1 animates to the
        // nearer end (above 0.5 opens), while a phase at an end just stops the manual morph.
        if (inspectorTransitionPending) {
            inspectorTransitionPending = false
            val progress = inspectorFolderController.getMorphPhase()
            if (progress != 0f && progress != 1f) {
                inspectorFolderController.animateOpen(progress > 0.5f)
            } else {
                inspectorFolderController.endManualMorph()
            }
        }

        // Turns back on the input that onHudSwipe turned off for the swipe.
        forecastPanelController.panel.setInteractive(true)
        timeBarController.view.setInteractive(true)
    }

    override fun setHudProgress(value: Float) {
        timeBarController.view.cursor.setAlphaPhase(value)
        if (inspectorTransitionPending) {
            // The phase is inspectorProgress plus how far value has moved past scrollBase, clamped
            // to [0, 1]. Starting at 0 with scrollBase 0.2 and value 0.7 gives 0.5.
            inspectorFolderController.setMorphPhase(min(1f, max(0f, inspectorProgress + value - scrollBase)))
        }
    }

    /**
     * The inspector follows the swipe only if the layout allows it, the inspector is visible or
     * already morphing, and its open state differs from animate. For example, a closed folder with
     * animate true is requested open. When animate is false, the temperature indicator is made
     * non-expandable.
     */
    override fun onHudSwipe(max: Float, animate: Boolean) {
        val stage = requireStage()
        scrollBase = max
        val isPortrait = stage.isPortraitOrientation
        // The inspector does not follow the swipe on tablets held in landscape orientation
        val isLayoutSupported = !(AppSettings.isTablet() && !isPortrait)
        val transitionPending =
            if (inspectorFolderController.isManualMorphing() || UiOptions.Hud.inspector.isVisible) true else false
        val morph = inspectorFolderController.getFolder() ?: error("Required value was null.")
        inspectorTransitionPending =
            (isLayoutSupported && transitionPending && morph.isOpen() != animate)
        if (inspectorTransitionPending) {
            if (!animate) inspectorFolderController.getTemperatureIndicator().isExpandable = false
            inspectorProgress = if (morph.isOpen()) 1f else 0f
            if (inspectorFolderController.isManualMorphing()) {
                inspectorProgress = inspectorFolderController.getMorphPhase()
            }
            inspectorFolderController.requestOpen(animate)
        }

        // Both stay non-interactive until the next updateLayout.
        forecastPanelController.panel.setInteractive(false)
        timeBarController.view.setInteractive(false)
    }

    override var layoutMode: Int
        get() = super.layoutMode
        set(value) {
            // Setting an equal mode does nothing. A change is stored in super first, and then each
            // dependent controller refreshes against the new mode.
            val current = super.layoutMode
            if (current == value) return
            super.layoutMode = value

            liveButtonController.updateVisibility()
            timeIndicatorController.refresh()
            inspectorFolderController.refreshTimeLabel()
            restoreLandscapeViewButtonController.forceUpdate()
            precipitationChanceController.update()
            infoFlowController.refresh()
            reportWeatherButton.refreshVisibility()
        }

    companion object {
        private var ORDER_ABOVE = 1
        private var ORDER_BELOW = 2
    }
}
