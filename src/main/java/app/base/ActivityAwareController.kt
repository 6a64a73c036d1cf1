package app.base

/**
 * A controller that the host starts once its model is loaded, and that is told each time one of
 * the app's activities starts, through [update], from then on.
 */
abstract class ActivityAwareController {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
        update()
    }

    fun update() {
        if (isStarted) {
            onActivity()
        }
    }

    /**
     * An activity of the app started (or the controller itself did).
     */
    open fun onActivity() {}
}
