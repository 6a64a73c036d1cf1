/*
 * Hides the given view as GONE on every event, so it takes no layout space.
 */
package app.main

import android.view.View
import rs.lib.mp.event.EventListener

class ViewHideListener(private val view: View) : EventListener<Any> {
  override fun onEvent(value: Any) {
    view.visibility = View.GONE
  }
}
