/*
 * Runs a "Restore view" button that slides between shownX and hiddenX around landscape transform
 * gestures. updateVisibility decides whether it is shown. It is shown while a transform is active,
 * while the idle timer runs, or while the view is in state 2, and only when the host overlay state
 * is 0. Gesture, locale, button and landscape events all feed into updateVisibility, which slides
 * the view through one lazily created animator. Pressing the button restores the initial transform
 * and clears the stored transform for the current orientation. Subscriptions are made in init and
 * must be released with dispose.
 */
package app.hud

import app.animation.ObjectProperties
import app.animation2.Animator
import app.animation2.ObjectAnimator
import app.core.Action2
import app.core.TimeUtils
import app.debug2.Localizer
import app.prompt.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import app.time.IdleTimer
import yo.lib.mp.gl.core.CoreStage

class RestoreViewController(private val host: BaseHudView) {

  /**
   * Logical state, which can differ from view visibility while a slide is running.
   */
  private var shown = false
  private var shownX = 0
  private var hiddenX = 0
  /**
   * NaN never equals a target, so the first moveTo always positions the view.
   */
  private var x = Float.NaN
  private var slideAnimation: ObjectAnimator? = null
  private var timer: IdleTimer? = null
  // When set, the next visibility change is applied without animation
  private var skipNextUpdate = false

  private val animationListener: Animator.AnimatorListener

  private val timerListener: EventListener<Event>

  val view: Button2 = Button2()

  companion object {}

  init {
    // The host must already be on a stage when this is constructed.
    val stage = checkNotNull(host.stage)
    val uiManager = stage.uiManager
    Localizer.onChange.addFunction(::onLocaleChange)
    host.gestureController().onTransformingChange.addFunction(::onLandscapeTransformingChange)
    this.view.hitEnabled = true
    this.view.init()
    val uiStyle = checkNotNull(uiManager.styleRegistry)
    this.view.ensureLabel().setStyle(uiStyle.smallFontStyle)
    this.view.setHudReadConflict(host.hudReadConflict)
    val undoIcon = CoreStage.instance.uiAtlas.getImage("undo")
    this.view.setAlignment(0)
    this.view.setIcon(undoIcon)

    this.view.onAction.addFunction(::onAction)
    this.view.onStateChange.addFunction(::onStateChange)
    this.view.ensureLabel().setText(Localizer.translate("Restore view"))
    updateVisibility()
    // Keeps the view visible during a slide and hides it at the end only if it was sliding out.
    this.animationListener = object : Animator.AnimatorListener {
      override fun onAnimationEnd(animation: Animator) {
        view.setVisible(isShown())
      }

      override fun onAnimationStart(animation: Animator) {
        view.setVisible(true)
      }

      override fun onAnimationCancel(animation: Animator) {}

      override fun onAnimationRepeat(animation: Animator) {}
    }
    this.timerListener = object : EventListener<Event> {
      override fun onEvent(event: Event) {
        updateVisibility()
      }
    }
  }

  private fun onAction(event: Event2?) {
    Log2.debug("action")
    val landscape = host.landscape
    val transformController = host.gestureController()
    var initialTransform = transformController.initialTransform
    // Nothing happens without an initial transform, and the button stays as it is.
    if (initialTransform == null) return
    // Bring the landscape back to its initial transform
    transformController.applyTransform(initialTransform, 0.001f)

    val orientation = checkNotNull(landscape.stage).orientation
    val landscapeInfo = checkNotNull(landscape.getInfo())
    val mainInfo = landscapeInfo.mainInfo
    // The saved transform for the current orientation is cleared and reapplied off the calling
    // thread.
    TimeUtils.getBackgroundThread().execute {
      mainInfo.getOrientationInfo(orientation).transform = null
      mainInfo.invalidateAll()
      mainInfo.apply()
    }

    // Stopping the timer lets updateVisibility hide the button unless a gesture is active or the
    // view is in state 2.
    timer?.stop()
    updateVisibility()
  }

  private fun onLandscapeChange(event: Event2) {
    timer?.stop()
    updateVisibility()
  }

  private fun onLandscapeTransformingChange(value: Any?) {
    val isTransforming = host.gestureController().isTransforming()
    // When a gesture ends while shown, the single idle timer is created on first use and
    // restarted, which keeps the button up until it ticks and timerListener rechecks.
    if (!isTransforming && shown) {
      var idleTimer = timer
      if (idleTimer == null) {
        val newTimer = IdleTimer(10000, 1)
        idleTimer = newTimer
        newTimer.onTick.add(timerListener)
        timer = newTimer
      }
      idleTimer.reset()
      idleTimer.start()
    }
    Log2.debug("onLandscapeTransformingChange, b=" + isTransforming)
    updateVisibility()
  }

  private fun onLocaleChange(event: Event2?) {
    host.threadController.postAction(Action2 { updateRestoreLabel() })
  }

  private fun onStateChange(event: Event2?) {
    if (view.getState() == 1) {
      updateVisibility()
    }
  }

  private fun moveTo(targetX: Float) {
    // The first call only creates the animator and sets x directly, with no animation; later calls
    // retarget it and restart any running slide.
    if (x == targetX) return
    x = targetX
    val animator = slideAnimation
    if (animator == null) {
      val newAnimator = ObjectProperties.xProperty(view)
      newAnimator.setDuration(500)
      slideAnimation = newAnimator
      view.x = targetX
      newAnimator.addListener(animationListener)
      return
    }
    animator.setFloatValues(targetX)
    if (animator.isRunning()) {
      animator.cancel()
    }
    animator.start()
  }

  private fun updateVisibility() {
    val landscapeView = host.gestureController()
    val isTransforming = landscapeView.isTransforming()
    var show = true
    // For example, an active transform with overlay state 0 shows the button; a running timer with
    // a nonzero overlay hides it; no trigger at all hides it.
    if (isTransforming || (timer?.isRunning == true) || view.getState() == 2) {
      if (host.overlayState() != 0) {
        show = false
      }
    } else {
      show = false
    }
    // Only real transitions go past this point, so subscriptions and slides never repeat.
    if (shown == show) return
    shown = show
    host.invalidate()

    val landscapeModel = host.landscapeHost
    if (show) {
      // Landscape changes are only handled while shown, where they stop the timer and recheck.
      landscapeModel.landscapeChanged.addFunction(::onLandscapeChange)
    } else {
      landscapeModel.landscapeChanged.removeFunction(::onLandscapeChange)
    }

    // Set by forceUpdate; if nothing changes, the flag stays set until the next transition.
    if (skipNextUpdate) {
      skipNextUpdate = false
      view.setVisible(show)
      return
    }
    if (show) {
      // The button slides in only when the view is attached to a parent.
      if (view.parent != null) {
        moveTo(shownX.toFloat())
      }
    } else {
      moveTo(hiddenX.toFloat())
    }
  }

  private fun updateRestoreLabel() {
    val label = checkNotNull(view.getLabel())
    label.setText(Localizer.translate("Restore view"))
    view.invalidate()
  }

  fun dispose() {
    view.onAction.removeFunction(::onAction)
    view.onStateChange.removeFunction(::onStateChange)
    Localizer.onChange.removeFunction(::onLocaleChange)
    host.gestureController().onTransformingChange.removeFunction(::onLandscapeTransformingChange)

    val landscapeModel = host.landscapeHost
    // The subscription exists only while shown, so it is checked before removal.
    if (landscapeModel.landscapeChanged.hasFunction(::onLandscapeChange)) {
      landscapeModel.landscapeChanged.removeFunction(::onLandscapeChange)
    }

    val idleTimer = timer
    if (idleTimer != null) {
      val tickSignal = idleTimer.onTick
      val listener = timerListener
      tickSignal.remove(listener)
      if (idleTimer.isRunning) {
        idleTimer.stop()
      }
      timer = null
    }

    slideAnimation?.clearListeners()
  }

  fun isShown() = shown

  fun forceUpdate() {
    skipNextUpdate = true
    updateVisibility()
  }

  /**
   * Each setter moves the view right away only when the changed position matches the current
   * state.
   */
  fun setHiddenX(value: Int) {
    if (hiddenX == value) {
      return
    }
    hiddenX = value
    if (!shown) {
      moveTo(value.toFloat())
    }
  }

  fun setShownX(value: Int) {
    if (shownX == value) {
      return
    }
    shownX = value
    if (shown) {
      moveTo(value.toFloat())
    }
  }
}
