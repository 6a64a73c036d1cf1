/*
 * Records in general options that the swipe-down tutorial was completed.
 */
package app.guides

import yo.lib.mp.model.options.GeneralOptions

internal object SetSwipeDownCompleteAction : () -> Unit {
  override fun invoke() {
    GeneralOptions.isTutorialSwipeDownComplete = true
  }
}
