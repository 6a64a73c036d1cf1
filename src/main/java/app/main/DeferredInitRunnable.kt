package app.main

import core.Action

/**
 * Runs the deferred init unless the fragment was disposed before this action ran.
 */
class DeferredInitRunnable(private val fragment: MainFragment) : Action {
  override fun run() {
    if (fragment.isDisposed()) {
      return
    }
    fragment.performDeferredInit()
  }
}
