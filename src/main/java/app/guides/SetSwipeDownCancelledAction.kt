/*
 * Records in general options that the swipe-down tutorial was cancelled.
 */
package app.guides

import yo.lib.mp.model.options.GeneralOptions

internal object SetSwipeDownCancelledAction : () -> Unit {
  override fun invoke() {
    GeneralOptions.isTutorialSwipeDownCancelled = true
  }
}
