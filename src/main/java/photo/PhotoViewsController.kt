/*
 * Switches a landscape between a default photo view and an optional night photo view, cross-fading
 * between them as the sun's elevation changes. preload builds both views and nests their preload
 * tasks in the landscape's task; after that finishes, and on attach or on an astro context change,
 * updateViews decides which view should show. setTargetVisibility2 starts a fade by putting a
 * screen-texture copy of the night view over the default view and registering fadeTickListener.
 * Each tick moves fadeAlpha; at 0 or 1 it swaps the real view in and calls disposeFadeView. A
 * non-null fadingView marks a fade in progress, and fadeDisplay, fadeToNight and fadeAlpha belong
 * to that fade.
 */
package photo

import app.core.CrashReporter
import app.core.Logger
import app.observable.LandscapeContextDelta
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Event2
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.ScreenTextureObject
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import sky.SkyLandscapeView
import app.util.FadeMath
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeViewInfo

class PhotoViewsController: LandscapePart() {
	private var defaultView: LandscapeView? = null
	private var nightView: PhotoLandscapeView? = null
	private var preloadTask: Task2? = null
	private var fadeSpeed: Float = 0f
	private var fadingView: LandscapeView? = null
	private var fadeDisplay: ScreenTextureObject? = null
	private var fadeToNight: Boolean = false
	/**
	 * Overlay opacity, from 0 (default view only) to 1 (night view only); it is not reset between
	 * fades, so a new or reversed fade continues from the current value.
	 */
	private var fadeAlpha: Float = 0f
	/**
	 * Delay in milliseconds before alpha starts to move; the tick listener counts it down.
	 */
	private var fadeTimeLeft = 0L

	/**
	 * Runs when the night view's own preload, started in updateViews, finishes; clearing
	 * preloadTask first lets the next updateViews call proceed.
	 */
	private val preloadFinishListener = object: EventListener<Event2> {
		override fun onEvent(e: Event2) {
			val task = (e as TaskEvent).task
			preloadTask = null
			if (!task.isSuccess) return
			if (!isAttached) return
			updateViews()
		}
	}
	
	private fun removeNightView () {
		val landscape = landscape
		disposeFadeView()
		val view = nightView ?: throw NullPointerException("nightView is null")
		landscape.getViewContainer().remove(view)
	}

	private fun findNightViewInfo (): LandscapeViewInfo? {
		val landscape = landscape
		var info: LandscapeViewInfo? = null
		// The night view is only considered while the sun elevation is below 1.5; otherwise null
		// is returned and updateViews fades back to the default view.
		if (context.getAstro().sunMoonState.sun.elevation < 1.5) {
			info = checkNotNull(landscape.getInfo()).findViewById(LandscapeViewInfo.ID_NIGHT)
		}
		return info
	}

	/**
	 * Removes the fade display from the stage and stops the fade tick.
	 */
	private fun disposeFadeView () {
		val fadeDisplay = fadeDisplay
		if (fadeDisplay != null) {
			val parent = fadeDisplay.parent
			// The overlay's sprite was added to the container separately from the overlay itself,
			// so each is removed on its own.
			if (!fadeDisplay.isDisposed) {
				fadeDisplay.removeRenderedChild()
				if (parent != null) parent.removeChild(fadeDisplay)
				if (parent != null) parent.removeChild(fadeDisplay.sprite)
			}
		}
		this.fadeDisplay = null
		fadingView = null
		// The tick listener throws when fadeDisplay is null, so it must stop receiving ticks here.
		context.ticker.onTick.remove(fadeTickListener)
	}

	private fun setTargetVisibility2 (view: LandscapeView, timeLeft: Long, toNight: Boolean) {
		// Returns when a fade in the same direction is already running, or when no fade is running
		// and the night view's presence in the container already matches toNight.
		if (fadingView != null && fadeToNight == toNight) return
		if (fadingView == null && toNight == (nightView?.parent != null)) return
		if (view.parent == null && view.isAttached) {
			CrashReporter.setBoolKey("fadingView.isDisposed", view.isDisposed)
			CrashReporter.recordException(IllegalStateException("setTargetVisibility(), fadingView.isAttached, while its parent is null"))
		}
		val landscape = landscape
		val defaultView = defaultView ?: throw NullPointerException("defaultView is null")
		if (defaultView == view) {
			throw IllegalStateException("Default view fade is not supported")
		}
		val renderer = landscape.requireStage().renderer
        // When the renderer reports needsRender, the target view is set directly with no fade.
        if (renderer.needsRender()) {
			if(toNight){
				setView(view)
			} else {
				setView(defaultView)
			}
            renderer.onInit()
            return
        }
		// Overwriting these while a fade runs in the other direction reverses it: the running tick
		// moves alpha from its current value toward the new target.
		fadeTimeLeft = timeLeft
		fadeToNight = toNight
		var fadingView = fadingView
		if (fadingView == null) {
			fadingView = view
			this@PhotoViewsController.fadingView = view
			val viewsPart = landscape.getViewContainer()
			// Both views must be in the container during the fade; removing the night view first
			// makes it be added after the default view.
			if (defaultView.parent == null) {
				if (view.parent != null) {
					Logger.info("before removing fadingView")
					viewsPart.remove(view)
				}
				viewsPart.add(defaultView)
			}
			if (view.parent == null) {
				if (view.isAttached) {
					CrashReporter.setBoolKey("fadingView.isDisposed", view.isDisposed)
					CrashReporter.recordException(IllegalStateException("fadingView.isAttached, while its parent is null"))
					return
				}
				viewsPart.add(view)
			}
			if (!view.isAttached) {
				CrashReporter.setBoolKey("fadingView.hasParent", view.parent != null)
				CrashReporter.setStringKey("fadingView.name", view.name)
				CrashReporter.setBoolKey("fadingView.isPreloaded", view.isPreloaded)
				throw IllegalStateException("fadingView is detached")
			}
			// The overlay draws the fading view's display object into a sprite, and the sprite's
			// alpha produces the cross-fade.
			val display = ScreenTextureObject()
			display.name = "fadeDisplay, fadingView.name=" + view.name
			display.disposeWhenRemoved = true
			viewsPart.container.addChild(display)
			if (!fadingView.isAttached) throw IllegalStateException("fadingView is detached")
			val fadingDisplay = fadingView.dob ?: throw IllegalStateException("fadingView.getDob() is null")
			display.renderedChild = fadingDisplay
			val point = Point2()
			fadingDisplay.localToGlobal(point, point)
			// The sprite is moved up by the view's global y, e.g. an origin at global y 40 gives
			// sprite.y = -40.
			display.sprite.y = -point.y
			viewsPart.container.addChild(display.sprite)
			display.sprite.alpha = fadeAlpha
			fadeDisplay = display
			context.ticker.onTick.add(fadeTickListener)
		} else if (fadingView!=view){
			throw IllegalStateException("fadingView is not null")
		}
	}

	private fun setView (view: LandscapeView) {
		Logger.info("PhotoViewsController.setView(), view=$view")
		landscape.setLandscapeView(view)
	}
	
	private fun updateViews () {
		if (!isAttached) return
		val defaultView = defaultView ?: throw NullPointerException("defaultView is null")
		val landscape = landscape
		val elevation = context.getAstro().sunMoonState.sun.elevation
		// fade speed follows the sun elevation
        fadeSpeed = FadeMath.mapRange(elevation.toFloat(), 1.5f, 10f, .001f, .01f)
        if (elevation > 10) fadeSpeed = .1f
		val info = findNightViewInfo()
		if (info != null && LandscapeViewInfo.ID_NIGHT==info.id) {
			var nightView = nightView
			if (nightView == null) {
				nightView = PhotoLandscapeView(landscape, info)
				nightView.init()
                nightView.name = "view.night"
				this@PhotoViewsController.nightView = nightView
			}
			// While a night preload is in flight, updates are dropped; preloadFinishListener
			// reruns updateViews when it succeeds.
			if (preloadTask != null) return
			val preloadTask = nightView.requestCompositePreloadTask()
			this@PhotoViewsController.preloadTask = preloadTask
			// A null task means nothing is left to load, so the fade starts now; entranceMode 0
			// waits 1000 ms before alpha moves, and any other mode starts at once.
			if (preloadTask == null) {
				val fadeTime: Long = if (info.manifest.entranceMode == 0) 1000L else 0L
				setTargetVisibility2(nightView, fadeTime, true)
				return
			}
			preloadTask.onFinishSignal.addOnce(preloadFinishListener)
			if (!preloadTask.isStarted()) preloadTask.start()
			// The default view stays on screen while the night view loads.
			setView(defaultView)
			return
		}
		val nightView = nightView
		if (nightView == null) {
			setView(defaultView)
			return
		}
		// A night view exists but is no longer wanted, so fade back with no delay; this returns
		// early if the night view is not shown.
		setTargetVisibility2(nightView, 0L, false)
	}
	
	override fun doAttach () {
		super.doAttach()
		// defaultView is only set by preload, so attaching before preload does nothing.
		if (defaultView == null) return
		updateViews()
	}

	override fun doDispose () {
		// The night view and overlay leave the container before the views are disposed and the
		// preload is cancelled.
		if (fadingView != null) {
			removeNightView()
		}
		var nightView = nightView
		if (nightView != null) {
			if (!nightView.isDisposed) nightView.dispose()
			this@PhotoViewsController.nightView = null
		}
		var preloadTask = preloadTask
		if (preloadTask != null) {
			preloadTask.cancel()
			this@PhotoViewsController.preloadTask = null
		}
		val defaultView = defaultView
		if (defaultView != null) {
			if (!defaultView.isDisposed) defaultView.dispose()
			this@PhotoViewsController.defaultView = null
		}
	}

	override fun doInit () {
		val landscape = landscape
		// A sky landscape view is shown until preload selects a photo view.
		setView(SkyLandscapeView(landscape))
	}

	override fun doLandscapeContextChange (delta: LandscapeContextDelta) {
		if (defaultView == null) return
		// Only a full context change or one flagged as astro can change the sun elevation that
		// decides the view.
		if (delta.all || delta.momentDelta?.astro == true) updateViews()
	}

	fun preload (landscapePreloadTask: CompositeTask) {
		val landscape = landscape
		// The views get their own composite task nested in the landscape's; its listener runs
		// updateViews only on success.
		val preloadTask = CompositeTask(); preloadTask.setName("viewsPreloadTask")
		preloadTask.onFinishSignal.addOnce(PreloadFinishListener(preloadTask, this))
		val info = checkNotNull(landscape.getInfo())
		if (!info.hasManifest) throw IllegalStateException("Check failed.")
		val defaultViewInfo = info.defaultView
		if (!defaultViewInfo.hasManifest) {
			CrashReporter.setIntKey("viewCount", info.views.size)
			throw IllegalStateException("Manifest missing")
		}
		val defaultView = PhotoLandscapeView(landscape, defaultViewInfo)
		defaultView.name = "view.default"
		defaultView.init()
		val defaultViewTask = defaultView.requestCompositePreloadTask()
		// A null task means the view needs no loading, so nothing is added.
		if (defaultViewTask != null) preloadTask.add(defaultViewTask)
		this.defaultView = defaultView
		val nightViewInfo = findNightViewInfo()
		if (nightViewInfo != null && LandscapeViewInfo.ID_NIGHT == nightViewInfo.id) {
			val nightView = PhotoLandscapeView(landscape, nightViewInfo)
			this@PhotoViewsController.nightView = nightView
			nightView.name = "view." + nightViewInfo.id
			nightView.init()
			val nightViewTask = nightView.requestCompositePreloadTask()
			if (nightViewTask != null) preloadTask.add(nightViewTask)
			// When the sun is already low, the night view is shown from the start with no fade.
			setView(nightView)
		} else {
			setView(defaultView)
		}
		landscapePreloadTask.add(preloadTask)
	}

	private val fadeTickListener = object: EventListener<Event2> {
		override fun onEvent(e: Event2) {
			val landscape = landscape
			val container = landscape.getViewContainer()
			val fadeDisplay = fadeDisplay?.sprite ?: throw IllegalStateException("Required value was null.")
			val defaultView = defaultView ?: throw IllegalStateException("Required value was null.")
			val fadingView = fadingView ?: throw IllegalStateException("Required value was null.")
			val time = context.ticker
			val deltaMs: Long = time.deltaMs
			// In the delay phase alpha does not change, even on the tick that brings the delay to
			// 0; e.g. 1000 ms at 16 ms per tick holds for 63 ticks.
			if (fadeTimeLeft != 0L) {
				fadeTimeLeft -= deltaMs
				if (fadeTimeLeft < 0L) {
					fadeTimeLeft = 0L
				}
				return
			}
			var isComplete = false
			if (fadeToNight) {
				fadeAlpha += fadeSpeed * deltaMs;
				if (fadeAlpha > 1) {
					fadeAlpha = 1f
					isComplete = true
					val fadingDisplay = fadingView.dob ?: throw IllegalStateException("Required value was null.")
					// The night view's display object goes back into the container before the
					// default view is removed, and then becomes the landscape view.
					container.container.addChild(fadingDisplay)
					container.remove(defaultView)
					setView(fadingView)
				}
			} else {
				fadeAlpha -= fadeSpeed * deltaMs;
				if (fadeAlpha < 0) {
					fadeAlpha = 0f
					isComplete = true
					container.remove(fadingView)
					setView(defaultView)
				}
			}
			// Alpha is clamped to 0 or 1 before it is applied, so the final frame never
			// overshoots.
			fadeDisplay.setAlpha(fadeAlpha)
			if (isComplete) {
				disposeFadeView()
			}
		}
	}

	/**
	 * Reruns updateViews after the views' preload, unless the task failed or the controller was
	 * disposed; updateViews itself also returns when detached.
	 */
	class PreloadFinishListener(private val task: CompositeTask, private val controller: PhotoViewsController) : EventListener<Event2> {
		override fun onEvent(e: Event2) {
			if (!task.isSuccess) return
			if (controller.isDisposed) return
			controller.updateViews()
		}
	}
}
