/*
 * Adapts a TvFragment to LandscapeContentFragment. Permission requests are passed on to the
 * fragment, each rotation refresh enqueues startEvent, and a selector change refreshes the
 * activity.
 */
package tvapp

import app.activity2.PermissionResultCallback
import app.format.LandscapeContentFragment
import app.ui.ActivityHelper
import rs.lib.mp.event.EventListener
import yo.tv.TvFragment

class TvAppController(fragment: TvFragment) : LandscapeContentFragment(fragment.requireActivity(), "tvApp") {
  /**
   * Held in a field so dispose can remove the same listener instance that init added.
   */
  private val changeListener = EventListener<Any> { startEvent.enqueue(null) }

  init {
    this.fragment = fragment
    fragment.view?.let { rootView = it }
    // Registered on creation and removed in dispose, so the fragment does not keep calling a
    // destroyed controller.
    fragment.rotationRefresher.add(changeListener)
  }

  override fun requestStoragePermission(callback: PermissionResultCallback) {
    (fragment as TvFragment).requestStoragePermission(callback)
  }

  override fun requestPermissions(permissions: Array<String>, callback: PermissionResultCallback) {
    (fragment as TvFragment).requestPermissions(permissions, callback)
  }

  /**
   * The position itself is unused; any change refreshes the whole activity.
   */
  override fun onSelectorPositionChanged(position: Int) {
    val activity = fragment.requireActivity()
    ActivityHelper.refresh(activity)
  }


  override fun dispose() {
    (fragment as TvFragment).rotationRefresher.remove(changeListener)
    super.dispose()
  }

}
