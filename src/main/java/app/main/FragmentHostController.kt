/*
 * Content controller hosted inside a MainFragment. On creation it registers with the fragment's
 * deferredActions, sets up startup tutorials and shows the fragment's views once started.
 * Permission, subscription and storage requests are passed back to the fragment. dispose()
 * unregisters from deferredActions before the base class tears down.
 */
package app.main

import app.activity2.PermissionResultCallback
import app.controller.Controller
import app.format.LandscapeContentFragment
import app.guides.StartupTutorials
import rs.lib.mp.event.EventListener

/**
 * [LandscapeContentFragment] hosted by a [MainFragment]; permission, subscription and
 * storage requests are forwarded to that fragment.
 */
class FragmentHostController(fragment: MainFragment) : LandscapeContentFragment(fragment.requireActivity(), "app") {
    private var disposable: Controller? = null

    /**
     * Each event from deferredActions is turned into a countEvent dispatch.
     */
    private val onChangeListener = EventListener<Any> { countEvent.dispatch() }

    init {
        this.fragment = fragment
        // Must be matched by the removal in dispose(), or the fragment keeps this controller
        // reachable.
        fragment.deferredActions.add(onChangeListener)
        startupTutorials = StartupTutorials(this)
        onStarted.add {
            // A start that arrives after destruction must not touch the fragment's views.
            if (isDestroyed()) return@add
            fragment.showViews()
        }
    }

    override fun requestPermissions(permissions: Array<String>, callback: PermissionResultCallback) {
        (fragment as MainFragment).requestPermissions(permissions, callback)
    }

    override fun onSelectorPositionChanged(position: Int) {
        (fragment as MainFragment).openSubscription(position)
    }

    override fun requestStoragePermission(callback: PermissionResultCallback) {
        (fragment as MainFragment).requestStoragePermission(callback)
    }

    override fun dispose() {
        (fragment as MainFragment).deferredActions.remove(onChangeListener)
        disposable?.dispose()
        disposable = null
        // Own cleanup runs before super.dispose().
        super.dispose()
    }
}
