package app.guides

import yo.lib.mp.model.options.GeneralOptions

/**
 * Records that the swipe-down tutorial was cancelled.
 */
private object SetSwipeDownCancelledAction : () -> Unit {
  override fun invoke() {
    GeneralOptions.tutorialSwipeDownCancelled = true
  }
}
