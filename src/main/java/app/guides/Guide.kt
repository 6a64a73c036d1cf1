package app.guides

import app.core.BuildConfig
import app.startup.GuideController
import app.time.IdleTimer
import app.tutorial.Tutorial
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.InputEvent

/**
 * Base for guides that launch after a period with no touches, or at once when launchOnStart is
 * set. Launching happens at most once.
 */
abstract class Guide(host: GuideController) : Tutorial(host) {
  private var launched = false
  private var timer: IdleTimer? = null
  var launchOnStart = false

  /**
   * Flags that the guides set on themselves (the exact-alarm promo, the swipe-down guide); the
   * host does not read them.
   */
  var isModal = false
  var isCancelable = false
  protected var log = ""
  private val touchListener = TouchListener()
  private val timerListener = TimerFinishedListener()

  /**
   * A touch restarts the idle timer while the guide is neither launched nor paused.
   */
  private inner class TouchListener : EventListener<InputEvent> {
    override fun onEvent(event: InputEvent) {
      log += """
        doViewTouch(), myTimer=$timer, myIsLaunched=$isLaunched, paused=${screen.isPaused}
        
        """.trimIndent()
      // Once launched, or while paused, touches no longer affect the timer.
      if (isLaunched || isPaused) {
        return
      }
      if (timer != null) {
        val timer = checkNotNull(timer)
        timer.reset()
        timer.start()
      } else {
        // A missing timer throws only in debug builds. Release builds ignore the touch.
        if (BuildConfig.DEBUG) {
          val message = """
    myTimer is null. this=$this, myIsDisposing=${isDisposing}, myIsCancelled=${isCancelled}, myIsRunning=${isRunning}
    log...$log
    """.trimIndent()
          throw RuntimeException(message)
        }
      }
    }
  }

  /**
   * Launches the guide once the idle timer has fired.
   */
  private inner class TimerFinishedListener : EventListener<Event2> {
    override fun onEvent(event: Event2) {
      if (isPaused) return
      // A second timer firing after launch is an error.
      if (isLaunched) throw IllegalStateException("Already launched, log...\n$log")
      launched = true
      onLaunch()
    }
  }

  private fun createTimer(): IdleTimer {
    // Five seconds of idle time before launch.
    return IdleTimer(5 * 1000L, 1)
  }

  // The idle timer runs only while the guide is not paused
  private fun updateTimer() {
    val run = timer != null && timer!!.isRunning()
    // Nothing to do when the state already holds: the timer runs when not paused and is stopped
    // when paused.
    if (isPaused == !run) return
    if (!run) {
      if (timer != null) throw IllegalStateException("myTimer is already created")
      val timer = createTimer()
      timer.onTick.add(timerListener)
      timer.start()
      this.timer = timer
    } else {
      val timer = timer
      timer?.let {
        it.onTick.remove(timerListener)
        it.stop()
        this.timer = null
      }
    }
  }

  override fun doDispose() {
  }

  override fun doStart() {
    screen.glView.stage.onTouch.add(touchListener)
    log += "doStart(), paused=$isPaused\n"
    if (launchOnStart) {
      launched = true
      onLaunch()
    } else {
      updateTimer()
    }
  }

  override fun doResume() {
    log += "doResumed(), launched=$launched, myTimer=$timer\n"
    // After launch the idle timer is no longer managed.
    if (launched) return
    updateTimer()
  }

  override fun doPause() {
    log += "doPaused(), myTimer=$timer\n"
    if (launched) return
    updateTimer()
  }

  override fun doFinish() {
    screen.glView.stage.onTouch.remove(touchListener)
    log += "doFinish(), myTimer=" + "myTimer" + "\n"
    // The finish listener is removed with the timer, so a stopped timer cannot launch the guide.
    val timer = timer ?: return
    timer.stop()
    timer.onTick.remove(timerListener)
    this.timer = null
  }

  /**
   * Starts the guide through its host, which cancels the guide running there.
   */
  fun launch() {
    host.startGuide(this)
  }

  /**
   * Shows the guide; called when the idle timer fires or on start when launchOnStart is set.
   * Guides that override doStart without calling it do their work there and launch nothing here.
   */
  protected open fun onLaunch() {}
  val isLaunched: Boolean
    get() = launched
}
