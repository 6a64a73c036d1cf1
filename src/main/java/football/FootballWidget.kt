/*
 * Shows a ball badge whose state comes from the moment model's local day measured against fixed
 * GMT season bounds. In the three days before the start it shows a countdown label, during the
 * season it shows a dimmed ball, and at any other time it is hidden. Adding the widget to the
 * stage attaches three listeners: day changes rerun update, a 16 ms ticker spins the ball and
 * fires a delayed tooltip, and HUD layout passes reposition that tooltip. Tapping the ball
 * launches the football game and marks it seen on a background thread. Removing the widget from
 * the stage detaches those listeners, and disposing it also releases the touch manager and the
 * tooltip.
 */
package football

import app.core.BuildConfig
import app.debugpanel.AppGlView
import app.prompt.SystemContext
import app.debug2.Localizer
import app.format.LandscapeContentFragment
import app.gl.render.UiTheme
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import app.main.GameLauncher
import app.soccer.FootballScreen
import math.FloatMath
import settings.AppSettings
import app.time.IdleTimer
import app.core.TimeUtils
import java.util.Calendar
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TextShadow
import rs.lib.mp.gl.display.TouchManager
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.ui.Tooltip
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.GameOptions
import yo.lib.mp.model.options.GeneralOptions

/**
 * Ball widget for a date-bounded season: it shows a countdown label in the days just before the
 * start, and a dimmed ball during the season. Tapping it starts the football game.
 */
class FootballWidget(private val window: LandscapeContentFragment): BadgeItem() {
    // rotation added to the ball on every tick
    private val rotationSpeed = 0.004363323f

    /**
     * True in the countdown days or during the season, and reported through isActive.
     */
    private var inSeason = false
    private var hint: Tooltip? = null
    /**
     * -1 means no tooltip is pending. Any other value is the wall-clock time in milliseconds after
     * which the ticker shows the tooltip.
     */
    private var hintDeadline = -1L
    private val touchDispatcher = TouchManager()
    /**
     * Scratch point that positionHint reuses for its coordinate conversions.
     */
    private val tempPoint = Point2()
    private val touchHandler = object : TouchManager.Handler() {
        override fun handle(event: InputEvent) {
            handleTap()
        }
    }
    private val model: MomentModel
    private val ballSprite: Bitmap2
    private val ballSize: Float
    private val label: TextField
    /**
     * Drives both the ball rotation and the tooltip deadline check.
     */
    private val ticker = IdleTimer(16L)
    /**
     * GMT milliseconds of the season bounds, set once in init.
     */
    private var seasonStart: Long
    private var seasonEnd: Long
    private val layoutListener: EventListener<Event2?>
    private val tickListener: EventListener<Event2>
    private val dayChangeListener: EventListener<Event2>
    private val tutorialFinishListener : EventListener<Any>

    init {
        val atlas = CoreStage.getInstance().uiAtlas
        model = window.glView.landscapeHost.context.momentModel
        val uiManager = window.glView.stage.uiManager
        val scale = uiManager.getScale()
        val texture = atlas.findRegion("soccer-ball")
        ballSprite = Bitmap2(texture)
        ballSprite.name = "ball"
        ballSprite.pivotX = ballSprite.width / 2f
        ballSprite.pivotY = ballSprite.height / 2f
        isInteractive = true
        touchDispatcher.add(this, touchHandler)
        // The touch target is at least 50 units times the UI scale on each side, for example 100
        // at scale 2.
        minTouchHeight = 50 * scale
        minTouchWidth = minTouchHeight
        addChild(ballSprite)
        val uiTheme = uiManager.getTheme() as UiTheme
        val fontSytle = uiTheme.mediumFontStyle
        label = TextFieldFactory.createDefault(fontSytle)
        label.text = "?"
        label.alignment = 0
        val shadow = TextShadow(0x888888, 0.8f)
        shadow.offsetY = 2f
        shadow.offsetX = shadow.offsetY
        label.setShadow(shadow)
        addChild(label)
        addChild(label)
        // Scales the ball so its height matches the label's line height. A line height of 30 and a
        // ball height of 60 give a scale of 0.5.
        val scaleX = label.getMetrics().lineHeight * 1f / ballSprite.height
        ballSprite.scaleX = scaleX
        ballSprite.scaleY = scaleX
        // Read after scaling, so layout works with the displayed size.
        ballSize = ballSprite.width
        val seasonStartCalendar = TimeUtils.newGmtCalendar()
        seasonStartCalendar.set(Calendar.YEAR, 2022)
        seasonStartCalendar.set(Calendar.MONTH, Calendar.NOVEMBER)
        seasonStartCalendar.set(Calendar.DAY_OF_MONTH, 21)
        seasonStart = seasonStartCalendar.timeInMillis
        // The same calendar is reused for the end bound with only year, month and day changed, so
        // both bounds keep the same time-of-day fields.
        seasonStartCalendar.set(Calendar.YEAR, 2022)
        seasonStartCalendar.set(Calendar.MONTH, Calendar.DECEMBER)
        seasonStartCalendar.set(Calendar.DAY_OF_MONTH, 18)
        seasonEnd = seasonStartCalendar.timeInMillis
        layoutListener = EventListener { e ->
            // placing tooltip near ballSprite
            if (hint == null) return@EventListener
            // If the container is hidden the tooltip is dropped rather than moved. The tick
            // listener can later create a new one only while a deadline is pending.
            if (!(parent as DisplayObjectContainer).isVisible && hint != null) {
                hint!!.dispose()
                hint = null
                return@EventListener
            }
            positionHint()
        }
        tickListener = EventListener {
            ballSprite.rotation += rotationSpeed

            // The deadline is cleared before the visibility check, so if the widget is hidden at
            // that moment the tooltip is skipped rather than retried.
            if (hintDeadline != -1L && System.currentTimeMillis() > hintDeadline) {
                hintDeadline = -1L
                if (this.isVisible) showHint()
            }

        }
        dayChangeListener = EventListener {
            update()
        }
        tutorialFinishListener = EventListener {
            // Only a close with reason 2 persists isSeen; every other close just drops the
            // reference. checkNotNull assumes the tooltip is still held when its state changes.
            if (checkNotNull(hint).closeReason == 2) {
                TimeUtils.getBackgroundThread().post {
                    GameOptions.Football.isSeen = true
                }
            }
            hint = null
        }

    }

    /**
     * Cancels any pending tooltip before launching, so the tooltip cannot pop up over the game
     * that has just started.
     */
    private fun handleTap() {
        if (SystemContext.isRestrictedDevice) return
        if (hintDeadline != -1L) hintDeadline = -1L
        hint?.let {
            it.refreshVisibility()
        }
        // The launcher refuses a second game while one runs.
        (window.gameController as GameLauncher).launchGame(FootballScreen(window))
        TimeUtils.getBackgroundThread().post {
            GameOptions.Football.isSeen = true
        }
    }

    /**
     * The ball's pivot is its centre, so half its size is subtracted to get the top-left corner.
     * That point is converted from widget space to global space and then to stage space. Callers
     * must set hint first.
     */
    private fun positionHint() {
        val stage = window.glView.stage
        val rect = tempPoint.apply {
            x = ballSprite.x - ballSprite.width/2
            y = ballSprite.y - ballSprite.height/2
        }.let { localToGlobal(it, it) }.let {stage.globalToLocal(it, it) }
        checkNotNull(hint).placeNear(Rectangle(rect.x, rect.y, ballSprite.width, ballSprite.height))
    }

    /**
     * Disposes any previous tooltip first, so only one exists at a time. It is positioned before
     * show, and the state listener is attached with addOnce, so it runs once per tooltip.
     */
    private fun showHint() {
        hint?.dispose()
        val tooltip = Tooltip()
        hint = tooltip
        tooltip.apply {
            setAlign(1)
            setOffset(0)
            text = Localizer.translate("Tap the ball to play")
            setDelay(5000L)
            init()
            val stage = window.glView.stage
            val uiTheme = window.glView.stage.uiManager.getTheme() as UiTheme
            fontStyle = uiTheme.smallFontStyle
            stage.addChild(this)
            positionHint()
            show()
        }
        tooltip.onStateChange.addOnce(tutorialFinishListener)
    }

    /**
     * Day differences are taken in the moment's time zone. tillStart 2 is soon, so the label reads
     * "2" at full opacity. tillStart 0 with tillEnd 10 is during the season, so alpha is 0.6 and
     * the label is hidden. tillEnd -1 is neither case, so the ball is hidden.
     */
    private fun update() {
        val now = model.moment
        val currentTimeZoneOffset = TimeUtils.localNow(now.getTimeZone())
        val tillStart = TimeUtils.deltaDays(seasonStart, currentTimeZoneOffset)
        val tillEnd = TimeUtils.deltaDays(seasonEnd, currentTimeZoneOffset)
        val isDuringSeason = tillStart <= 0 && tillEnd >= 0
        val isSoon = tillStart > 0 && tillStart <= 3
        inSeason = isDuringSeason || isSoon
        val visible = isSoon || isDuringSeason
        ballSprite.isVisible = visible
        if (visible) {
            ballSprite.alpha = 1f
            if (isDuringSeason) ballSprite.alpha = 0.6f
        }
        label.isVisible = isSoon
        if (isSoon) {
            label.text = "$tillStart"
        }
        invalidate()

    }

    override fun isActive() = inSeason

    override fun doDispose() {
        touchDispatcher.dispose()
        hint?.dispose()
        hint = null
        super.doDispose()
    }

    /**
     * With scale 1 and ballSize 20, the ball centre is at (18, 10), the label x is 18 + 10 + 4 =
     * 32, and the width is 20 + 8 plus the label width.
     */
    override fun doLayout() {
        val scale = window.glView.stage.uiManager.getScale()
        val padding = 4 * scale
        ballSprite.x = FloatMath.round(8 * scale + ballSize / 2).toFloat()
        ballSprite.y = FloatMath.round(ballSize / 2).toFloat()
        label.x = FloatMath.round(ballSprite.x + ballSize / 2 + padding).toFloat()
        label.y = FloatMath.round(ballSprite.y - label.height / 2).toFloat()
        setSize(ballSize + 2 * padding + label.width, ballSize + padding)

    }

    override fun doStageAdded() {
        model.day.onChange.add(dayChangeListener)
        ticker.onTick.add(tickListener)
        ticker.start()
        update()
        // && binds tighter than ||, so a debug build alone schedules the tooltip one second later.
        // Otherwise the game must be unseen and the tutorials complete.
        if (BuildConfig.debug || GameOptions.Football.isSeen == false && GeneralOptions.areTutorialsComplete) {
            hintDeadline = System.currentTimeMillis() + 1000
        }
        (window.glView as AppGlView).getHud().onAfterLayout.add(layoutListener)

    }

    /**
     * Undoes doStageAdded's subscriptions; hint and hintDeadline are left as they are.
     */
    override fun doStageRemoved() {
        (window.glView as AppGlView).getHud().onAfterLayout.remove(layoutListener)
        model.day.onChange.remove(dayChangeListener)
        ticker.onTick.remove(tickListener)
        ticker.stop()
    }

    /**
     * Recomputes visibility and the countdown from the current moment.
     */
    override fun start() {
        update()
    }
}
