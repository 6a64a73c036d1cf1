/*
 * Loads the landscape into the window, unless the fragment is disposed or the location already
 * resolves to that id.
 */
package app.main

internal class ReloadMainLandscapeAction(
  private val fragment: MainFragment,
  private val landscapeId: String
) : () -> Unit {
  override fun invoke() {
    if (fragment.isDisposed()) {
      return
    }
    if (fragment.appWindow.glModel.location.resolvedId == landscapeId) {
      return
    }
    fragment.appWindow.loadLandscape(landscapeId, false)
  }
}
