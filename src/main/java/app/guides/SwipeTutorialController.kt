/*
 * Runs the HUD swipe tutorial on the GL thread once the guide launches. The guide finishes itself
 * after the tutorial reports completion. The companion tracks one live instance; creating another
 * logs an exception.
 */
package app.guides

import app.core.CrashReporter
import app.format.LandscapeContentFragment
import app.prompt.SystemContext
import app.startup.GuideController
import rs.lib.mp.event.EventListener

class SwipeTutorialController(host: GuideController) : Guide(host) {
  private var tutorial: TutorialHudSwipeController? = null
  private var step = TutorialHudSwipeController.defaultMode
  /**
   * Removes itself from the tutorial first. The finish is posted to the task runner and skipped if
   * the guide was cancelled or is disposing by then.
   */
  private val launchListener = object : EventListener<Any?> {
    override fun onEvent(event: Any?) {
      checkNotNull(tutorial).onFinished.remove(this)
      SystemContext.getInstance().taskRunner.post {
        if (isCancelled) return@post
        if (isDisposing) return@post
        finish()
      }
    }
  }

  init {
    if (instance != null) {
      CrashReporter.logException(IllegalStateException("ourInstance is not null"))
    }
    instance = this
  }

  override fun doDispose() {
    super.doDispose()
    // The tutorial is touched only on the GL thread, so stopping it is posted there as well.
    screen.glThreadController.post {
      tutorial?.stop()
      tutorial = null
    }
    instance = null
  }

  override fun onLaunch() {
    val view = screen as LandscapeContentFragment
    view.glThreadController.post {
      if (isDisposing) return@post
      val tutorial: TutorialHudSwipeController = view.hudSwipeTutorial
      this.tutorial = tutorial
      tutorial.setPreferredMode(step)
      tutorial.onFinished.add(launchListener)
      tutorial.start()
    }
  }

  /**
   * The step is read when the launch post runs on the GL thread, so set it before launching.
   */
  fun setStep(step: Int) {
    this@SwipeTutorialController.step = step
  }

  companion object {
    private var instance: SwipeTutorialController? = null
  }
}
