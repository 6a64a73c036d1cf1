package app.card.view

/**
 * Called when the retry button of a failed load is pressed.
 */
fun interface RetryListener {
    fun onRetry()
}
