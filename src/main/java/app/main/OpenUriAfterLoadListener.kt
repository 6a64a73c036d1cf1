/*
 * On load finish, always notifies the fragment first. Then, unless it is disposed, selects the
 * landscape taken from the uri.
 */
package app.main

import android.net.Uri
import rs.lib.mp.event.EventListener

class OpenUriAfterLoadListener(
  private val fragment: MainFragment,
  private val uri: Uri
) : EventListener<Any?> {
  override fun onEvent(value: Any?) {
    fragment.onLoadFinish()
    if (fragment.isDisposed()) {
      return
    }
    fragment.selectLandscape(fragment.landscapeIdFromUri(uri), true)
  }
}
