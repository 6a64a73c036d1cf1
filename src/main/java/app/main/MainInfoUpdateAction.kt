/*
 * Passes the location's current info to the fragment, skipping when disposed. Throws if the info
 * is null.
 */
package app.main

internal class MainInfoUpdateAction(private val fragment: MainFragment) : () -> Unit {
  override fun invoke() {
    if (fragment.isDisposed()) {
      return
    }
    val mainInfo = checkNotNull(fragment.appWindow.glModel.location.info)
    fragment.updateMainInfo(mainInfo)
  }
}
