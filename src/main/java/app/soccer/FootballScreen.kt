package app.soccer

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import androidx.appcompat.app.AlertDialog
import app.animation.SlideController
import app.core.AnalyticsFacade
import app.core.TimeUtils
import app.debug.HeroHint
import app.debug2.Localizer
import app.debugpanel.AppGlView
import md.RunnableDisplay
import app.format.LandscapeContentFragment
import app.gl.render.UiTheme
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import app.main.MainFragment
import app.prompt.SystemContext
import settings.AppSettings
import app.time.IdleTimer
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedBox
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GameOptions
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Runs a ball-kicking mini game over the landscape view, with a shoe dragged by touch, one ball in
 * play at a time, three lives, a score and a stored high score. onStart builds the shoe and a 16
 * ms timer whose ticks drive updateFrame. onGoal and setScoreFoot are the public entry points for
 * a scored kick and for a lost ball. onFinish slides every control out and stops the timer.
 */
class FootballScreen(app: LandscapeContentFragment) : RunnableDisplay(app) {
	companion object {
	}
	/**
	 * Built in init, added to onMotion in onStart and removed again in onFinish.
	 */
	private val motionListener: EventListener<InputEvent>
	/**
	 * The single ball in play; it is null between a lost ball and the next spawnBall.
	 */
	private var ball: Ball? = null
	/**
	 * Assigned only in onStart, so dragFoot, doLayout and restart must not run before onStart has
	 * created it.
	 */
	lateinit var foot: DragTracker
	private var gameOver = false
	/**
	 * Starts at 3; updateBallVisibility shows lives - 1 reserve icons, so the ball in play counts
	 * as one life.
	 */
	private var lives = 3
	private var points = 0L
	private var highScore = 0L
	private var highScoreReached = false
	private var lastTickTime = 0L
	/**
	 * Epoch millis at which updateFrame spawns the next ball; -1 means no spawn is scheduled.
	 */
	private var nextBallTime = -1L
	@JvmField
	var scale = 0f
	@JvmField
	var level = ImpactPreset()
	/**
	 * onStart plays every controller here in (mode 1), onFinish plays them out (mode 2), and
	 * onStartWithCallback waits for all of them.
	 */
	private val slideControllers = ArrayList<SlideController>()
	/**
	 * Three reserve-ball icons in the bottom-left box, shown or hidden from lives.
	 */
	private var balls: Array<BallImageHolder>
	private lateinit var timer: IdleTimer
	/**
	 * Together with pendingSlides, tracks how many slide controllers are still running;
	 * countDownSlides runs this callback once the count reaches zero.
	 */
	private var pendingCallback: (() -> Unit)? = null
	private var pendingSlides = -1
	private val background: Quad
	private val shareButton: Button2
	private val shareController: SlideController
	private val exitButton: Button2
	private val startButton: Button2
	private val startController: SlideController
	private lateinit var footRevealController: SlideController
	private val bottomLeftContainer: ValidatedBox
	private val scoreText: TextField
	private val highScoreText: TextField
	private val tickListener: EventListener<Event2>
	private val touchPoint = Point2()
	private val finishListener: EventListener<Event2?> = EventListener { finish() }
	/**
	 * The share is posted to the task runner rather than run inside the button's event.
	 */
	private val shareListener: EventListener<Event2?> = EventListener { SystemContext.getInstance().taskRunner.post { shareScore() } }
	private val startListener: EventListener<Event2?> = EventListener { restart() }

	init {
		val pixiAtlas = CoreStage.getInstance().uiAtlas
		val uiManager = app.glView.stage.uiManager
		scale = uiManager.scale
		setInteractive(true)
		background = Quad()
		background.setColor(0x222222)
		background.setAlpha(0.4f)
		addChild(background)
		exitButton = Button2().apply {
			hitEnabled = false
			name = "game-button"
			setText(Localizer.translate("Exit"))
			validate()
			onAction.add(finishListener)
		}
		addChild(exitButton)
		shareButton = Button2().apply {
			hitEnabled = false
			name = "game-button"
			setText(Localizer.translate("Share"))
			validate()
			onAction.add(shareListener)
		}
		shareController = SlideController(shareButton)
		startButton = Button2().apply {
			hitEnabled = false
			name = "game-button"
			setText(Localizer.translate("Start"))
			onAction.add(startListener)
		}
		startController = SlideController(startButton)
		val bottomLeftContainer = ValidatedBox().apply {
			name = "bottomLeft"
		}
		this.bottomLeftContainer = bottomLeftContainer
		val theme = uiManager.theme as UiTheme
		val fontStyle = theme.fontStyle
		scoreText = TextFieldFactory.createDefault(fontStyle).apply {
			setInteractive(false)
			setText("0")
			name = "score"
			alignment = 0
			setColor(0xffffff)
		}
		bottomLeftContainer.addChild(scoreText)
		// Gap between the score text and the icon row, and between the icons.
		val padding = 8 * scale
		val ballsList = ArrayList<BallImageHolder>()
		var lastWidth = 0f
		var lastHeight = 0f
		// Lays the icons out left to right, with lastWidth adding each icon's width plus padding.
		// For example, with width 20 and padding 8 the centres fall at 10, 38 and 66.
		for (i in 0 until 3) {
			val ball = BallImageHolder()
			val bitmap = Bitmap2(pixiAtlas.findRegion("soccer-ball"))
			bitmap.pivotX = bitmap.width / 2
			bitmap.pivotY = bitmap.height / 2
			bitmap.scaleX = 0.4f
			bitmap.scaleY = 0.4f
			val ballWidth = bitmap.width
			lastHeight = bitmap.height
			ballsList.add(ball)
			bitmap.x = lastWidth + ballWidth / 2
			bitmap.y = scoreText.height + lastHeight / 2 + padding
			// Random start angle, so the icons do not spin in step.
			bitmap.rotation = (Math.random() * 2 * Math.PI).toFloat()
			lastWidth += ballWidth + padding
			bottomLeftContainer.addChild(bitmap)
			ball.image = bitmap
			// Spin rate in radians per millisecond, between 0.001 and 0.0015, applied by
			// updateFrame.
			ball.epsilon = (0.001f + 0.0005f * Math.random()).toFloat()
		}
		balls = ballsList.toTypedArray()
		// Width is fixed at 150 * scale. Height stacks the score text, padding, the icon row and
		// padding again.
		bottomLeftContainer.setSize(150 * scale, scoreText.height + padding + lastHeight + padding)
		updateBallVisibility()
		addChild(bottomLeftContainer)
		highScoreText = TextFieldFactory.createDefault(fontStyle).apply {
			setInteractive(false)
			setText("")
			name = "score"
			alignment = 0
			setColor(0xffffff)
			setScaleX(0.6f)
			setScaleY(0.6f)
		}
		addChild(highScoreText)
		// Event types 0, 1 and 2 are began, end and move; bubbles = false keeps the event from
		// going past this screen.
		motionListener = EventListener {
			it.bubbles = false
			when (it.getEventType()) {
				0 -> onTouchBegan(it)
				1 -> onTouchEnd(it)
				2 -> onTouchMove(it)
			}
		}
		// Each tick measures real elapsed time. A gap over 250 ms, such as after a pause, counts
		// as one 16 ms frame, so the ball does not jump.
		tickListener = EventListener {
			var time = System.currentTimeMillis()
			var n = time - lastTickTime
			lastTickTime = time
			if (n > 250L) n = 16
			if (n <= 16) {
				updateFrame(n)
			} else {
				// split a long frame into steps of about 16 ms
				val count = Math.round((n / 16).toFloat())
				// n / 16 is already integer division. For n = 50 this gives 3 steps of 16 ms,
				// covering 48 ms; for n = 100 it gives 6 steps of 16 ms.
				val tick = n / count
				repeat(count) {
					updateFrame(tick)
				}
			}
		}
	}

	/**
	 * Converts the touch to local coordinates and shifts it up and left of the finger so the shoe
	 * stays visible. It then clamps the point so x stays a quarter shoe width inside each edge and
	 * y stays between 0 and a quarter shoe height above the bottom, before feeding it to the foot.
	 */
	private fun dragFoot(e: InputEvent) {
		val touchPoint = touchPoint
		touchPoint.x = e.getX2()
		touchPoint.y = e.getY2()
		globalToLocal(touchPoint, touchPoint)
		if (foot.isEnabled) {
			val dragX = touchPoint.x - AppSettings.displayUnit() * 0.1f
			val dragY = touchPoint.y - AppSettings.displayUnit() * 0.4f
			val clampedX = min(max(dragX, foot.clip.width * 0.25f), width - foot.clip.width * 0.25f)
			val clampedY = min(max(dragY, 0f), height - foot.clip.height * 0.25f)
			foot.addDragPoint(clampedX, clampedY)
			val b = ball
			if (b != null) {
				// The kick check runs only while the foot's vertical velocity is below 0.5, which
				// includes every negative value.
				if (foot.velocity.y < 0.5) {
					b.handleKick()
				}
			}
		}
	}

	/**
	 * The shared text quotes highScore, not the points of the current game.
	 */
	internal fun shareScore() {
		val shareController = ((this.window as LandscapeContentFragment).fragment as MainFragment).shareController
		val alDownloadLink = " ${StoreUtil.getShortDownloadFreeUrl()}"
		val tweet = "⚽ ${Localizer.translate("Football")}, ${Localizer.translate("High Score")}: $highScore, #${Localizer.translate("YoWindow Weather")}$alDownloadLink"
		shareController.share(Localizer.translate("YoWindow Weather"), tweet)
	}

	private fun showWinDialog() {
		val title = Localizer.translate("Football")
		// After trimIndent this is the win line plus a newline, so the reward line below is
		// separated by a blank line.
		var message = """
            ${Localizer.translate("You won!")}
            
            """.trimIndent()
		// Only free licences get the reward line.
		message += if (YoModel.licenseManager.isFree()) {
			"\n" + Localizer.translate("Your reward") + " - " + Localizer.format("No advertising for {0} days", "7")
		}
		else {
			""
		}
		val dialogBuilder = AlertDialog.Builder((window as LandscapeContentFragment).context)
		dialogBuilder.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton("OK") { dialog, which -> dismissDialog(dialog, which) }
		val dialog = dialogBuilder.create()
		// A tap outside does not close the dialog, but setCancelable(true) still lets the back key
		// cancel it.
		dialog.setCanceledOnTouchOutside(false)
		dialog.show()
	}

	private fun dismissDialog(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
	}

	/**
	 * Places a new ball at the top centre. Its scale starts at half the bitmap width and is
	 * steered toward level.speedFactor.
	 */
	private fun spawnBall() {
		val pixiAtlas = CoreStage.getInstance().uiAtlas
		val bitmap = Bitmap2(pixiAtlas.findRegion("soccer-ball"))
		bitmap.pivotX = bitmap.width / 2
		bitmap.pivotY = bitmap.height / 2
		val ball = Ball(this, bitmap)
		bitmap.isInteractive = false
		ball.baseSize = bitmap.width / 2
		ball.scale = ball.baseSize
		ball.posX = width / 2
		ball.posY = 0f
		addChild(ball.clip)
		ball.setTargetScale(level.speedFactor)
		this.ball = ball
	}

	/**
	 * Slides the share and start buttons out (mode 2) and the shoe back in (mode 1). It then parks
	 * the shoe at bottom centre and schedules the first ball 1 s later.
	 */
	private fun restart() {
		// reset progress
		gameOver = false
		points = 0L
		var message = createMessage()
		message.view.setText(Localizer.translate("Start"))
		message.start()
		lives = 3
		updateBallVisibility()
		highScoreText.setVisible(false)
		shareController.setMode(2)
		shareController.play()
		startController.setMode(2)
		startController.play()
		foot.addDragPoint(width / 2, height - foot.clip.height)
		foot.isEnabled = true
		footRevealController.setMode(1)
		footRevealController.play()
		nextBallTime = System.currentTimeMillis() + 1000
	}

	/**
	 * Advances the ball, spawns a scheduled ball once its time has passed, and spins the visible
	 * reserve icons by tick * epsilon.
	 */
	private fun updateFrame(tick: Long) {
		ball?.update(tick)
		if (nextBallTime != -1L && nextBallTime < TimeUtils.currentTimeMillis()) {
			nextBallTime = -1L
			spawnBall()
		}
		for (ball in balls) {
			if (ball.image.isVisible) {
				ball.image.rotation = ball.image.rotation + tick * ball.epsilon
			}
		}
	}

	/**
	 * Example: lives 3 shows icons 0 and 1; lives 1 shows none.
	 */
	private fun updateBallVisibility() {
		for (i in 0 until 3) {
			balls[i].image.setVisible(i < lives - 1)
		}
	}

	private fun updateScoreText() {
		scoreText.setText("${points}")
	}

	private fun onTouchBegan(e: InputEvent) {
		e.consumed = true
		dragFoot(e)
	}

	private fun onTouchEnd(e: InputEvent) {
	}

	private fun onTouchMove(e: InputEvent) {
		dragFoot(e)
	}

	private fun createMessage() : HeroHint {
		val theme = window.glView.stage.uiManager.theme as UiTheme
		val message = HeroHint(theme, this)
		message.positionX = width / 2f
		message.positionY = height / 2f
		return message
	}

	/**
	 * Logs the loss, resets the level to type 1 and shows the start and share buttons while
	 * sliding the shoe out.
	 */
	private fun gameOver() {
		gameOver = true
		run {
			val logMap = HashMap<String, String>()
			logMap["level"] = "${level.type}"
			AnalyticsFacade.logEvent("game_football_lost", logMap)
		}
		level.applyType(1)
		if (points > highScore) {
			highScore = points
			// The new high score is stored on the background thread. The one-time reward needs
			// more than 100 points, a free licence and no earlier grant.
			TimeUtils.getBackgroundThread().post {
				GameOptions.Football.highScore = highScore
				if (points > 100) {
					if (YoModel.licenseManager.isFree() && !GameOptions.Football.isPrizeGranted) {
						GameOptions.Football.isPrizeGranted = true
						YoModel.licenseManager.resetTrialStart()
						showWinDialog()
					}
				}
			}
		}
		var message = createMessage()
		message.setDuration(2000L)
		message.view.setText(Localizer.translate("Game Over"))
		message.start()
		highScoreText.setText(Localizer.translate("High Score") + " " + highScore)
		var highScoreNonZero = highScore != 0L
		highScoreText.setVisible(highScoreNonZero)
		if (highScoreNonZero) {
			val padding = 4 * scale
			highScoreText.setX(width / 2f)
			highScoreText.setY(height - padding)
			highScoreText.setPivotX(highScoreText.width / 2)
			highScoreText.setPivotY(highScoreText.height)
		}
		foot.isEnabled = false
		footRevealController.setMode(2)
		footRevealController.play()
		// The start and share buttons are added to the display only the first time a game ends.
		if (startButton.parent == null) {
			addChild(startButton)
		}
		startButton.validate()
		if (shareButton.parent == null) {
			addChild(shareButton)
		}
		shareButton.validate()
		invalidate()
		apply()
		shareController.setMode(1)
		shareController.play()
		startController.setMode(1)
		startController.play()
	}

	/**
	 * Called once per finished slide controller; pendingCallback must already be set when the
	 * count drops to zero or below.
	 */
	private fun countDownSlides() {
		pendingSlides--
		if (pendingSlides <= 0) {
			checkNotNull(pendingCallback)()
		}
	}

	/**
	 * Maps x across the width to a pan from -1 to 1: x = 0 gives -1 and the centre gives 0. A NaN
	 * x gives 0. Volume is scaled by 0.08, and the call returns without sound if there is no sound
	 * handle.
	 */
	fun playSound(name: String, volume: Float, x: Float) {
		val sound = (window.glView as AppGlView).getHud().landscapeModel.soundHandle ?: return
		var relX = 0f
		if (!x.isNaN()) {
			relX = x / this.width * 2 - 1
		}
		sound.startSound("yolib/" + name, volume * 0.08f, relX, 0)
	}

	fun setBall(ball: Ball?) {
		this.ball = ball
	}

	/**
	 * On phones, returns orientation to the user's setting. It stops the ticks, plays every
	 * control out, and gives the current ball its own controller so it slides out too.
	 */
	override fun onFinish() {
		startButton.onAction.remove(finishListener)
		shareButton.onAction.remove(finishListener)
		exitButton.onAction.remove(finishListener)
		if (AppSettings.DeviceType.isPhone()) {
			TimeUtils.getBackgroundThread().post {
				if (isDisposed) return@post
				val activity = (window as LandscapeContentFragment).fragment.requireActivity()
				activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
			}
		}
		timer.stop()
		timer.event.remove(tickListener)
		this.enabled = true
		for (c in slideControllers) {
			c.setMode(2)
			c.play()
		}
		onMotion.remove(motionListener)
		ball?.let {
			val c = SlideController(it.clip)
			c.attach(this)
			c.setMode(2)
			c.play()
		}
	}

	@SuppressLint("SourceLockedOrientationActivity")
	override fun onStart() {
		run {
			val logMap = HashMap<String, String>()
			logMap["action"] = "start"
			AnalyticsFacade.logEvent("game_football", logMap)
		}
		if (AppSettings.DeviceType.isPhone()) {
			TimeUtils.getBackgroundThread().post {
				if (isDisposed) return@post
				if (window.isDisposing) return@post
				val activity = (window as LandscapeContentFragment).fragment.requireActivity()
				activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			}
		}

		val scale = window.glView.stage.uiManager.scale
		val pixiAtlas = CoreStage.getInstance().uiAtlas
		var message = createMessage()
		message.setEndScale(3f)
		message.setDuration(5000L)
		message.view.setText(Localizer.format("Score {0} points", "100"))
		message.start()

		run {
			background.setAlpha(0.4f)
		}
		onMotion.add(motionListener)
		timer = IdleTimer(16)
		// Set just before the timer starts, so the first tick measures a short interval instead of
		// time since the epoch.
		lastTickTime = System.currentTimeMillis()
		timer.event.add(tickListener)
		timer.start()
		run {
			val shoe = Bitmap2(pixiAtlas.findRegion("soccer-shoe"))
			shoe.isInteractive = false
			addChild(shoe)
			foot = DragTracker(this, shoe)
			foot.speedLimit = 15 * scale
			shoe.pivotX = shoe.width / 2
			shoe.pivotY = foot.speedLimit
			footRevealController = SlideController(foot.clip)
			highScore = GameOptions.Football.highScore
			updateScoreText()
		}
		invalidate()
		apply()
		spawnBall()
		slideControllers.add(SlideController(exitButton))
		slideControllers.add(SlideController(bottomLeftContainer))
		slideControllers.add(SlideController(highScoreText))
		slideControllers.add(footRevealController)
		slideControllers.add(startController)
		slideControllers.add(shareController)
		for (c in slideControllers) {
			c.attach(this)
			c.setMode(1)
			c.play()
		}
	}

	/**
	 * When the screen is disabled the callback runs at once. Otherwise, controllers that have
	 * already finished count down immediately, and the rest count down once when their event
	 * fires.
	 */
	override fun onStartWithCallback(callback: () -> Unit) {
		if (!enabled) {
			callback()
			return
		}

		pendingCallback = callback
		pendingSlides = slideControllers.size
		slideControllers.forEach {
			if (it.isFinished) {
				countDownSlides()
			}
			else {
				it.getEvent().addOnce(object: EventListener<Any> {
					override fun onEvent(e: Any) {
						countDownSlides()
					}
				})
			}
		}
	}

	/**
	 * Button positions are rounded to whole pixels. shareButton is validated first so its width is
	 * current before it is right-aligned. Each layout also returns the shoe to bottom centre.
	 */
	override fun doLayout() {
		background.setSize(width, height)
		exitButton.setX((8f * scale).roundToInt().toFloat())
		exitButton.setY((8f * scale).roundToInt().toFloat())
		shareButton.validate()
		shareButton.setX((width - shareButton.width - 8f * scale).roundToInt().toFloat())
		shareButton.setY((8f * scale).roundToInt().toFloat())
		startButton.setX(width / 2f - startButton.width / 2)
		startButton.setY(height - startButton.height - 40 * scale)
		bottomLeftContainer.setX(10 * scale)
		bottomLeftContainer.setY(height - bottomLeftContainer.height)
		run {
			val padding = 4 * scale
			highScoreText.setX(width / 2f)
			highScoreText.setY(height - padding)
			highScoreText.setPivotX(highScoreText.width / 2)
			highScoreText.setPivotY(highScoreText.height)
		}
		foot.addDragPoint(width / 2, height - foot.clip.height)
	}

	/**
	 * Always removes the ball in play; after game over no life is lost.
	 */
	fun setScoreFoot(ball: Ball) {
		this.ball?.let {
			it.clear()
			removeChild(it.clip)
			setBall(null)
		}

		if (gameOver) return

		lives--
		updateBallVisibility()
		// Picks gasp sound 1 or 2 at random; the last life instead uses a louder ouch sound and
		// ends the game.
		var sound = "man_gasp-0" + ((Math.random() * 2).toInt() + 1)
		var volume = 1f
		if (lives <= 0) {
			volume = 10f
			sound = "bus_ouch"
		}
		playSound(sound, volume, 0f)
		if (lives > 0) {
			nextBallTime = System.currentTimeMillis() + 1000
		}
		else {
			gameOver()
		}
	}

	/**
	 * Adds a point and chooses a message. At exactly 100 it is the win text; otherwise it is the
	 * high-score text the first time points pass a nonzero stored high score. Every 10th point
	 * raises the level, retargets the ball's scale and shows the number when no other text was
	 * chosen. For example, point 100 shows the win text and also raises the level.
	 */
	fun onGoal() {
		points++
		var text: String? = null
		if (points == 100L) {
			text = Localizer.translate("You won!")
			var logMap = HashMap<String, String>()
			logMap["action"] = "prize_score"
			AnalyticsFacade.logEvent("game_football", logMap)
		}
		else if (points > highScore && highScore != 0L && !highScoreReached) {
			highScoreReached = true
			text = Localizer.translate("High Score")
		}
		updateScoreText()
		if (points % 10 == 0L) {
			if (text == null) {
				text = "${points}"
			}
			level.applyType(level.type + 1)
			// A level-up requires a ball in play.
			val ball = checkNotNull(ball)
			ball.setTargetScale(level.speedFactor)
		}
		if (text != null) {
			val message = createMessage()
			message.setEndScale(5f)
			message.view.setText(text)
			message.start()
			playSound("bus_applause", 10f, 0f)
		}
	}
}
