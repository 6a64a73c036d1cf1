/*
 * Manages a landscape organizer fragment held in the host MainFragment's child fragment manager,
 * plus an optional categories fragment nested inside it. openOrganizer builds arguments from the
 * selected location's landscape and either updates a visible organizer, reuses a hidden one, or
 * adds a new one. observePresenter wires the organizer view model's result, finish and navigation
 * events back into this controller. A result goes through handleResult, which hides or removes the
 * fragment, passes an Intent to the stored callback, updates location landscape settings, and may
 * post a reload to the GL thread. restorePending, pendingResult and fragmentCounter carry state
 * between these calls.
 */
package app.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.compat.bundleToMap
import app.compat.toBundle
import app.core.Action2
import app.core.AnalyticsFacade
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.host2.FirebaseEventLogger
import app.host2.HostApp
import app.landscape.organizer.LandscapeOrganizerParams
import app.landscape.organizer.LandscapeOrganizerResult
import app.nativelib.ResultCallback
import app.organizer.LandscapeOrganizerViewModel
import app.organizer.LandscapeViewItem
import app.landscape.organizer2.putLandscapeExtras
import app.prompt.Log2
import app.prompt.SystemContext
import app.util.Bundle2
import category.LandscapeCategoryItemsFragment
import app.check.Assertions
import landscape.LandscapeCategoryItemsViewModel
import rs.lib.mp.event.asListener
import rs.lib.mp.task.ActionTask
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.ViewModelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions

class LandscapeOrganizerController(private var host: MainFragment) {
    private val hostFragment get() = host
    private var destroyed = false

    /**
     * Stored by openOrganizer only past its early returns; handleResult hands it the result Intent
     * and does not clear it.
     */
    private var callback: ResultCallback? = null
    /**
     * Assigned on the GL thread inside handleResult; reading it before the first assignment
     * throws.
     */
    lateinit var waitScreenTask: ActionTask

    /**
     * Set by restoreOrganizer when it hides a visible organizer, cleared by hideOrganizer and by
     * restoreIfPending after re-showing.
     */
    var restorePending = false
    /**
     * Holds a result that arrived while the host was not ready; retryPendingResult replays it and
     * handleResult clears it once it completes.
     */
    var pendingResult: LandscapeOrganizerResult? = null

    fun restoreIfPending() {
        if (restorePending) {
            // A non-null empty Bundle still reaches presenter.updateParams, so the presenter
            // receives an empty parameter map rather than skipping the update.
            reattachOrganizer(Bundle())
            restorePending = false
        }
    }

    fun retryPendingResult() {
        // Does nothing when no result is pending; if the host is still not ready, handleResult
        // stores the result again.
        pendingResult?.let { handleResult(it) }
    }

    /**
     * If an organizer is already showing, only the new bundle is forwarded to its presenter; the
     * callback passed here is then dropped and no busy state is acquired.
     */
    fun openOrganizer(
        bundle: Bundle? = null,
        callback: ResultCallback? = null,
    ) {
        Log2.log("LandscapeOrganizerController", "openLandscapeOrganizer")
        val organizerFragment = findOrganizerFragment()
        if (organizerFragment != null && !organizerFragment.isHidden) {
            organizerFragment.setMenuVisibility(true)
            Log2.debug("LandscapeOrganizerController", "openLandscapeOrganizer: skipping. Already opened!")
            val presenter = ViewModelProvider(organizerFragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
            presenter.handleNewArguments(Bundle2((bundle ?: Bundle.EMPTY).bundleToMap()))
            return
        }
        // An organizer whose add transaction has not run yet is already being opened.
        if (organizerFragment == null && fragmentCounter >= 1) return

        this.callback = callback
        AnalyticsFacade.logEvent("open_landscape_organizer", null)


        // open organizer
        val geoLocation = HostApp.instance.model.locationManager
        val landscapeManager = YoModel.landscapeManager
        // The landscape for the selected location becomes the preselection; the caller's bundle is
        // merged afterwards, so its own selectedLandscapeId overrides this one.
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(geoLocation.selectedId)
        val arguments = Bundle()
        arguments.putString("selectedLandscapeId", landscapeId)
        if (bundle != null) {
            arguments.putAll(bundle)
        }
        // Busy is acquired before the fragment transaction; handleResult and handleBackPressed
        // call hostFragment.endOperation on their exit paths.
        hostFragment.acquireBusy()
        showLandscapeOrganizer(arguments)
    }

    /**
     * Returns quietly when no organizer is attached, so repeated calls are harmless.
     */
    fun removeOrganizer() {
        Log2.debug("LandscapeOrganizerController", "removeLandscapeOrganizer")
        if (findOrganizerFragment() == null) return
        // Observers are detached first so the host stops receiving events from the presenter being
        // removed.
        unbindPresenter()
        // commitNowAllowingStateLoss runs synchronously even after state is saved, so
        // findOrganizerFragment returns null right after this call.
        hostFragment.childFragmentManager.beginTransaction().remove(checkNotNull(findOrganizerFragment())).commitNowAllowingStateLoss()
    }

    /**
     * Runs from the organizer's navigation event: the organizer menu is hidden and the categories
     * slot inside the organizer is replaced with a new fragment whose arguments are the event
     * data.
     */
    private fun showCategories(d: Bundle2) {
        val organizerFragment = findOrganizerFragment()
        organizerFragment?.setMenuVisibility(false)
        val categoriesFragment = LandscapeCategoryItemsFragment()
        val arguments = toBundle(d.getMap())
        if (BuildConfig.DEBUG) {
            // Debug builds only log the byte size of the categoryItem string; a missing key falls
            // back to "[]", giving a size of 2.
            val parcel = d.getStringOr("categoryItem", "[]").encodeToByteArray()
            Logger.log("LandscapeOrganizerController", "onMoreClick: parcel size=${parcel.size}")
        }
        categoriesFragment.arguments = arguments
        checkNotNull(findOrganizerFragment()).childFragmentManager.beginTransaction()
            .replace(R.id.landscape_categories_fragment, categoriesFragment)
            .commitNow()
        bindCategoriesView()
    }

    private fun showLandscapeOrganizer(arguments: Bundle) {
        Log2.log("LandscapeOrganizerController", "showLandscapeOrganizer")
        (HostApp.instance.analytics as FirebaseEventLogger).logScreenView(requireHostActivity(), "Landscape Organizer")
        val fragmentManager: FragmentManager = hostFragment.childFragmentManager
        var organizerFragment: Fragment? = fragmentManager.findFragmentById(R.id.landscape_organizer_container)
        // With no existing fragment there is nothing to compare, so this is false; otherwise the
        // presenter decides whether the new parameters require a full reload.
        val isParamsChanged = organizerFragment?.let {
            val presenter = ViewModelProvider(it, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
            presenter.isReloadRequired(LandscapeOrganizerParams.fromArgs(Bundle2(arguments.bundleToMap())))
        } ?: false
        if (isParamsChanged) {
            // A reload discards the old fragment and falls through to the creation branch below.
            removeOrganizer()
            organizerFragment = null
        }

        // show existing
        if (organizerFragment != null) {
            // hideOrganizer and unbindPresenter remove the host's observers, so a reused fragment
            // needs them attached again.
            observePresenter(organizerFragment)

            reattachOrganizer(arguments)
        } else {
            // only one organizer fragment may be attached at a time
            if (fragmentCounter >= 1) {
                return
            }
            // Counted before the asynchronous commit, so a second call arriving before the
            // transaction runs sees 1 and stops, both here and in openOrganizer.
            fragmentCounter++

            // or create new one
            val organizerFragment = LandscapeOrganizerFragment()
            val permissions = host.appWindow.getLocationPermissionController()
            // With no permission controller, personalized ads default to false.
            arguments.putBoolean("enable_personalized_ads", permissions?.hasConsent() ?: false)
            organizerFragment.arguments = arguments
            // The presenter is observed only once the fragment reports it is ready, not at
            // creation.
            organizerFragment.onReady.add(asListener { observePresenter(organizerFragment) })
            organizerFragment.attachTracker.addFunction {
                // With a single organizer the counter returns to 0; a higher value means another
                // add slipped through, which throws when assertions are enabled and is otherwise
                // reported to the crash reporter.
                fragmentCounter--
                check(fragmentCounter == 0 || !BuildConfig.ASSERTIONS)
                if (fragmentCounter > 0) {
                    CrashReporter.setIntKey("fragmentCounter", fragmentCounter)
                    CrashReporter.recordException(IllegalStateException("More than one fragment attached to the model"))
                }
            }
            // commit is asynchronous, so the fragment cannot be found by id until the transaction
            // executes.
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.landscape_organizer_container, organizerFragment).commit()
        }
    }

    /**
     * Organizers added and not yet released through attachTracker; the guards allow at most one at
     * a time.
     */
    private var fragmentCounter = 0

    private fun reattachOrganizer(arguments: Bundle?) {
        // Does nothing if no organizer is attached; null arguments leave the presenter's
        // parameters untouched.
        val organizerFragment = findOrganizerFragment() ?: return

        arguments?.let {
            val presenter = ViewModelProvider(organizerFragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
            presenter.updateParams(Bundle2(arguments.bundleToMap()))
        }

        // A categories fragment that survived with the organizer gets its listeners wired again.
        if (findCategoriesFragment() != null) {
            bindCategoriesView()
        }

        // show it
        hostFragment.childFragmentManager
            .beginTransaction()
            .show(organizerFragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commit()
    }

    private fun findCategoriesFragment(): LandscapeCategoryItemsFragment? {
        val organizerFragment = findOrganizerFragment() ?: return null
        // Returns null when either the organizer or its categories slot is empty.
        return organizerFragment.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) as LandscapeCategoryItemsFragment?
    }

    /**
     * The categories view model last wired up; compared by identity to avoid registering listeners
     * twice.
     */
    private var boundCategoriesPresenter: LandscapeCategoryItemsViewModel? = null

    private fun bindCategoriesView() {
        val categoriesFragment = findCategoriesFragment() ?: return
        // The categories view model uses the default provider, while the organizer view model
        // below uses ViewModelFactory.
        val categoriesPresenter = ViewModelProvider(categoriesFragment).get(LandscapeCategoryItemsViewModel::class.java)
        // A page bound already keeps its listeners, so each of its events is handled once.
        if (categoriesPresenter === boundCategoriesPresenter) return
        boundCategoriesPresenter = categoriesPresenter
        // The organizer presenter is captured at bind time; deletions, edits, surprise picks and
        // unlocks go to this instance, while selection and reset look the organizer up again when
        // they fire.
        val organizerPresenter = ViewModelProvider(checkNotNull(findOrganizerFragment()), ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)

        categoriesPresenter.itemsDeleted.observeForever { organizerPresenter.onLandscapesDeletedFromCategory(it) }
        categoriesPresenter.itemEdited.observeForever {
            // Null edit and unlock values are skipped instead of forwarded.
            if (it == null) return@observeForever
            organizerPresenter.onLandscapeEditedFromCategory(it)
        }
        categoriesPresenter.selectionEvent.add(asListener { applySelection(checkNotNull(it)) })
        categoriesPresenter.resetEvent.add(asListener { resetPresenter() })
        categoriesPresenter.surpriseEvent.subscribe { organizerPresenter.onSurpriseSelected(checkNotNull(it)) }
        categoriesPresenter.unlockEvent.observeForever {
            if (it == null) return@observeForever
            organizerPresenter.onLandscapeUnlocked(it)
        }
    }

    private fun unbindPresenter() {
        val organizerFragment = findOrganizerFragment() ?: return

        val presenter = ViewModelProvider(organizerFragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        // Only observers owned by the host are removed; navigationEvent.removeAll clears every
        // navigation listener, not just moreClickListener.
        presenter.resultState.removeObservers(hostFragment)
        presenter.finishEvent.removeObservers(hostFragment)
        presenter.navigationEvent.removeAll()
    }

    private fun requireHostActivity(): Activity {
        return host.requireActivity()
    }

    private fun findOrganizerFragment(): LandscapeOrganizerFragment? {
        val fragments = hostFragment.childFragmentManager
        // Returns null for an empty container; a fragment of another type there would make the
        // cast throw.
        return fragments.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
    }

    private fun findPresenter(): LandscapeOrganizerViewModel? {
        val organizerFragment = findOrganizerFragment() ?: return null
        return ViewModelProvider(organizerFragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
    }

    /**
     * Always hides first. A modified or reload result also removes the fragment; otherwise it
     * stays hidden for reuse. If the host is not ready, the result is kept in pendingResult and
     * nothing else runs. A replay repeats the hide and remove steps, which return early once done.
     */
    private fun handleResult(settings: LandscapeOrganizerResult) {
        // Hiding happens before the readiness check, so even a deferred result closes the
        // organizer immediately.
        hideOrganizer()
        if (settings.isModified || settings.needsReload) {
            removeOrganizer()
        }

        if (!hostFragment.isAppReady()) {
            pendingResult = settings
            return
        }
        pendingResult = null

        // Busy is ended only once the result is really delivered, not when it is deferred.
        hostFragment.endOperation()
        val data = Intent()
        // The result is written into the Intent, and the values below are read back from it rather
        // than from settings.
        settings.putLandscapeExtras(data)
        callback?.onResult(data)

        // A result code of 12 opens the subscription screen and returns. The callback has already
        // received the result, but the location and landscape updates below are skipped.
        if (settings.resultCode == 12) {
            hostFragment.openSubscription(1)
            return
        } else if (settings.resultCode == 14) {
            // A result code of 14 posts the selection to the engine thread, where it is dropped if the
            // thread was disposed, and then handling continues.
            val thread = host.appWindow.glThreadController
            thread.post {
                if (thread.isDisposed()) return@post
                host.appWindow.loadLandscape(checkNotNull(settings.surpriseId), false)
            }
        }
        // A null selection falls back to the landscape of the main location, and stays null if
        // there is no main id.
        var landscapeId = data.getStringExtra("selectedLandscapeId")
        val landscapeWasModified = data.getBooleanExtra("extra_landscape_modified", false)
        Log2.logFormat("LandscapeOrganizerController", "onLandscapeOrganizerFinish: selectedLandscapeId=%s", landscapeId)
        val isUnlocked = data.getBooleanExtra("extra_landscape_unlocked", false)
        val locationModel = host.appWindow.glModel.location

        val locationManager = locationModel.locationManager
        var isSelectedToGeoLocation = false
        // The select-to-geo-location flag is honoured only while the main location is the geo
        // location.
        if (locationModel.isMainGeoLocation()) {
            isSelectedToGeoLocation = data.getBooleanExtra("extra_select_to_geo_location", false)
        }

        if (landscapeId == null) {
            val mainId = locationModel.mainId
            if (mainId != null) {
                landscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(mainId)
            }
        }

        // set location's default landscapeId depending on an option
        val cityId = checkNotNull(locationManager.resolveCityIdOrNull(locationModel.mainId))
        val info = LocationInfoCollection.get(cityId)
        if (isSelectedToGeoLocation) {
            val geoLocationInfo = locationManager.geoLocationInfo
            // the main location gets the global landscape, the geo location gets the selected one
            info.landscapeId = "#global"
            geoLocationInfo.setLandscape(landscapeId)
        } else {
            info.landscapeId = landscapeId
        }
        // The location info is applied first, then the manager is invalidated and applied so the
        // change is published.
        info.apply()
        locationManager.invalidate()
        locationManager.apply()
        if (landscapeId != null) {
            val manager = YoModel.landscapeManager
            // The cast throws if the id cannot be resolved.
            val definitiveId = manager.resolveLandscapeIdOrNull(landscapeId) as String
            GeneralOptions.wasAnyLandscapeSelected = true
            if (NativeLandscapeIds.isNative(definitiveId)) {
                // mark the native landscape as seen
                GeneralOptions.seenLandscapes.setNativeLandscapeSeen(definitiveId)
            }

            // reload the landscape if it was modified
            if (landscapeWasModified) {
                val infoCollection = LandscapeInfoCollection.get(definitiveId)
                // Marks the landscape for reload only if its info exists.
                infoCollection?.isReloadPending = true
            }

            val appWindow = host.appWindow
            // On the GL thread the wait screen is skipped when the window is gone, or when the
            // selected landscape is already loaded and unmodified.
            appWindow.glThreadController.postAction(Action2 {
                if (appWindow.isDestroyed()) return@Action2
                val selected = checkNotNull(appWindow.glView.landscapeHost.landscape.getInfo())
                if (Assertions.areEqual(selected.id, definitiveId) && !landscapeWasModified) return@Action2

                waitScreenTask = ActionTask()
                waitScreenTask.start()
                appWindow.glView.screenController.runTask(waitScreenTask, true)
                // done is called only after a post to the task runner and a second post back to
                // the GL thread, so the wait screen stays up until both queues have passed.
                SystemContext.getInstance().taskRunner.post {
                    appWindow.glThreadController.postAction(Action2 {
                        if (appWindow.isDestroyed()) return@Action2
                        waitScreenTask.done()
                    })
                }
            })
        }
        // The host is told the organizer closed only when no landscape was unlocked and no game is
        // running.
        if (!isUnlocked) {
            if (host.appWindow.gameController.currentGame == null) {
                hostFragment.onLandscapeOrganizerClosed()
            }
        }
    }

    private fun hideOrganizer() {
        // The flag clear and the screen-view reset happen even when there is nothing visible to
        // hide.
        restorePending = false

        (HostApp.instance.analytics as FirebaseEventLogger).logScreenView(requireHostActivity(), null)

        val organizerFragment = hostFragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)
        if (organizerFragment == null || !organizerFragment.isVisible) return

        hostFragment.childFragmentManager.beginTransaction().hide(organizerFragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
            .commitNow()

        // stop observing the result
        ViewModelProvider(organizerFragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java).resultState.removeObservers(hostFragment)
    }

    private val resultObserver = Observer<LandscapeOrganizerResult?> {
        // A null result value throws.
        handleResult(checkNotNull(it))
    }

    /**
     * Kept in a field so its identity is stable and hasFunction can detect an earlier
     * registration.
     */
    private val moreClickListener = fun (d: Bundle2?) {
        showCategories(checkNotNull(d))
    }

    private val visibilityObserver = Observer<Boolean?> {
        // True removes the organizer; false is ignored and null throws.
        if (checkNotNull(it)) removeOrganizer()
    }

    private fun observePresenter(organizerFragment: Fragment) {
        val presenter = ViewModelProvider(organizerFragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        // Only active observers are checked, so an observer added while the host is below the
        // started state does not count; LiveData accepts re-adding the same observer with the same
        // owner.
        if (!presenter.resultState.hasActiveObservers()) {
            presenter.resultState.observe(hostFragment, resultObserver)
        }
        if (!presenter.finishEvent.hasActiveObservers()) {
            presenter.finishEvent.observe(hostFragment, visibilityObserver)
        }
        if (!presenter.navigationEvent.hasFunction(moreClickListener)) {
            presenter.navigationEvent.addFunction(moreClickListener)
        }
    }

    private fun resetPresenter() {
        // Does nothing when no organizer is attached.
        findPresenter()?.onInstallFullVersionClick()
    }

    private fun applySelection(item: LandscapeViewItem) {
        // Throws if the organizer was removed before the selection arrived.
        val organizerFragment = checkNotNull(findOrganizerFragment())
        val presenter = ViewModelProvider(organizerFragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        presenter.onLandscapeSelected(item)
    }

    /**
     * Returns true when the press was consumed here: by the organizer itself, or by closing the
     * categories page.
     */
    fun handleBackPressed(): Boolean {
        val organizerFragment = findOrganizerFragment() ?: return false
        if (!organizerFragment.isVisible) {
            return false
        }

        val categoriesFragment = findCategoriesFragment()
        if (categoriesFragment == null) {
            val presenter = ViewModelProvider(organizerFragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
            val resultLiveData = presenter.resultState
            // Failing this assertion does not stop the method; without observers the fragment's
            // own back handling is bypassed and the organizer is hidden.
            Assertions.assertTrue(resultLiveData.hasObservers(), "No result observers active!")
            if (resultLiveData.hasObservers() && organizerFragment.handlesBackPress()) {
                return true
            }
            hostFragment.endOperation()
            hideOrganizer()
            // The organizer is hidden yet false is returned, so the caller still treats the press
            // as unhandled.
            return false
        }

        findOrganizerFragment()?.setMenuVisibility(true)
        // Closing the categories page restores the organizer menu and keeps the organizer open.
        organizerFragment.childFragmentManager.beginTransaction().remove(categoriesFragment).commitNow()
        return true
    }

    fun onDestroyView() {
        Log2.log("LandscapeOrganizerController", "onDestroyView")
        destroyed = true
        // Removes the host's observers so the presenter holds no live subscription tied to the
        // destroyed view.
        unbindPresenter()
    }

    /**
     * Called after the host is recreated: a found organizer is observed again, a visible one is
     * hidden at once and flagged so restoreIfPending can show it later with a parameter update.
     */
    fun restoreOrganizer() {
        val organizerFragment = findOrganizerFragment()
        if (organizerFragment != null) {
            observePresenter(organizerFragment)

            if (!organizerFragment.isHidden) {
                if (BuildConfig.DEBUG_TOAST) {
                    Toast.makeText(requireHostActivity(), "Landscape organizer restored and visible", Toast.LENGTH_LONG).show()
                }
                hostFragment.childFragmentManager.beginTransaction().hide(organizerFragment).commitNow()
                restorePending = true
            }
        }

        if (findCategoriesFragment() != null) {
            // A recreated categories fragment gets a new view model, so the identity check in
            // bindCategoriesView lets it be wired up.
            bindCategoriesView()
        }
    }
}
