/*
 * Runs the fragment's deferred init when invoked, unless the fragment is already disposed.
 */
package app.main

import app.core.Action2

class DeferredInitRunnable(private val fragment: MainFragment) : Action2 {
  override fun run() {
    if (fragment.isDisposed()) {
      return
    }
    fragment.performDeferredInit()
  }
}
