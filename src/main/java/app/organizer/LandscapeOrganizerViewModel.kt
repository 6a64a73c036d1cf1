/*
 * Backs the landscape organizer screen. It holds the category lists loaded by ViewItemRepository,
 * the landscape shown in the header card with its actions, and the screen title. It talks to the
 * view through SingleEventLiveData fields and through Signal and ObservableValue fields.
 * updateParams, called from onViewCreated, must run before anything reads
 * landscapeOrganizerParams, because its backing field is lateinit. Repository events flow into
 * onItemsLoaded and the categoryState mediator, which mark the selected item, post the first
 * scroll and fill currentLandscape. Choices end in finishWithResult, which updates the selection
 * and publishes a LandscapeOrganizerResult.
 */
package app.organizer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.activity2.Flag
import app.activity2.PermissionType
import app.activity2.PermissionResultCallback
import app.activity2.PermissionChecker
import items.DocumentsLandscapeRepository
import items.FileLandscapeRepository
import app.landscape4.ActionModeController
import app.landscape4.ImportLandscapeController
import app.landscape4.EditLandscapeController
import app.landscape4.LandscapeMigrationController
import app.core.AnalyticsFacade
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.debug2.Localizer
import eraser.LandscapeResult
import app.file.FileTypes
import app.landscape.LandscapeArgsFactory
import app.landscape.organizer.ReplyToCommentParams
import app.landscape.organizer.LandscapeOrganizerParams
import app.landscape.organizer.LandscapeOrganizerResult
import app.media.SingleEventLiveData
import landscape.storage.MoveLandscapesToPermittedStorageTask
import app.filter.NativeLandscapeRepository
import app.permission.PermissionDialogState
import app.permission.ui.PermissionKind
import app.services.AppServices
import android.os.Build
import app.time.IdleTimer
import app.util.Bundle2
import app.core.ThreadUtils
import common.ActivityRequest
import common.Titled
import common.DialogRequest
import common.Options2
import common.Resource
import common.ErrorMessage
import landscape.CategoryArgsFactory
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Signal
import rs.lib.mp.event.asListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

class LandscapeOrganizerViewModel : ViewModel() {
    companion object {
        // Delay after the fragment is hidden before the model asks to be disposed
        private val DISPOSE_TIMEOUT_MS = 600_000L
    }

    /**
     * Set by the host. The import controller invokes it with SAVE_LANDSCAPE and
     * onRestoreUserItemsClick invokes it with RESTORATION. While it is null, both of those paths
     * stop without asking for anything.
     */
    @JvmField
    var onShowStoragePermissionWizard: ((PermissionKind) -> Unit)? = null

    /**
     * Only decides whether showCreateLandscapeMenu adds the Browse entry (code 2).
     */
    @JvmField
    var isBrowseEnabled = false

    /**
     * Evaluated by isPortrait(). onViewCreated calls that on its first line, so this must be
     * assigned before the view is created, or the lateinit access throws.
     */
    lateinit var portraitFlag: Flag

    /**
     * Read by the storage permission callback, by onRestoreUserItemsClick below Android Q and by
     * onStorageWizardFinish. As a lateinit it must be assigned before any of them runs.
     */
    lateinit var permissionApi: PermissionChecker

    /**
     * Raised in onViewCreated and lowered in onViewDestroyed. A second attached view fails a check
     * in debug builds and is sent to CrashReporter otherwise.
     */
    private var attachedViewCount = 0

    @JvmField
    val scrollIndexEvent = Signal<Int>()

    /**
     * Carries the category screen arguments built by onMoreClick. Only this class can replace the
     * signal.
     */
    var navigationEvent = Signal<Bundle2>()
        private set

    /**
     * Per-item list updates. The second init block listens here and retitles the screen whenever
     * the updated item is selected.
     */
    @JvmField
    var itemUpdateSignal = Signal<LandscapeListItem>()

    /**
     * The header card: the item plus its ActionModeState. Only updateCurrentItem writes it, and it
     * skips states that compare equal to the current one.
     */
    @JvmField
    val currentLandscape = ObservableValue(CurrentLandscapeState())

    @JvmField
    val premiumState = ObservableValue(false)

    @JvmField
    val titleState = ObservableValue("")

    /**
     * Sky editing choice dialog posted by onCurrentLandscapeEditClick. Its option ids, 268435456
     * and 16777216, are the ones onEditMenuItemClick handles.
     */
    @JvmField
    var menuState = ObservableValue(DialogRequest(false))

    /**
     * Create-landscape menu. Its option codes 0, 1 and 2 are dispatched by
     * onCreateLandscapeMenuItemClick, which throws on any other code.
     */
    @JvmField
    var actionsMenuState = ObservableValue(DialogStateHolder(DialogRequest(false)))

    /**
     * Requests to redraw one category. The view sees them only through the categoryState mediator.
     */
    private val _categoriesState: MutableLiveData<CategoryOptions> = SingleEventLiveData()

    /**
     * Written by the import controller, the migration controller, the action mode listener and
     * onItemsLoaded. Like the other SingleEventLiveData fields, it has a private mutable backing
     * and a read-only LiveData getter.
     */
    private val _progressState: MutableLiveData<Options2> = SingleEventLiveData()
    val progressState: LiveData<Options2> get() = _progressState

    /**
     * Filled by setResult, and directly for surprise results (code 14) by onSurpriseSelected and
     * onLandscapeCardResult.
     */
    private val _resultState: MutableLiveData<LandscapeOrganizerResult> = SingleEventLiveData()
    val resultState: LiveData<LandscapeOrganizerResult> get() = _resultState

    /**
     * Posted from the edit controller after code remapping, from onRestoreUserItemsClick before
     * Android Q, and from onTestButtonClick.
     */
    private val _permissionRequestState: MutableLiveData<PermissionDialogState> = SingleEventLiveData()
    val permissionRequestState: LiveData<PermissionDialogState> get() = _permissionRequestState

    /**
     * Every screen launch the organizer asks for. Codes come from the map*RequestCode helpers or
     * are set inline: 4 in onBrowseClick, 10 in onLearnMoreClick, 13 in onRestoreUserItemsClick
     * and 16 in openLandscapeCard.
     */
    private val _activityRequestState: MutableLiveData<ActivityRequest> = SingleEventLiveData()
    val activityRequestState: LiveData<ActivityRequest> get() = _activityRequestState

    private val _toastMessage: MutableLiveData<ErrorMessage> = SingleEventLiveData()
    val toastMessage: LiveData<ErrorMessage> get() = _toastMessage

    private val _editModeMenu: MutableLiveData<Options2> = SingleEventLiveData()
    val editModeMenu: LiveData<Options2> get() = _editModeMenu

    /**
     * Written only by onRestoringFinished, with the author category's index, when restored items
     * exist.
     */
    private val _categoryScrollPosition: MutableLiveData<Int> = SingleEventLiveData()
    val categoryScrollPosition: LiveData<Int> get() = _categoryScrollPosition

    /**
     * Scroll target: a category id and an item index. Its vertical, middle and highlighted flags
     * are set by each writer: performScrollAfterItemLoad, scrollToLandscapeItem and the reload
     * source in categoryState.
     */
    private val _categoryPlacement: MutableLiveData<CategoryPlacement> = SingleEventLiveData()
    val categoryPlacement: LiveData<CategoryPlacement> get() = _categoryPlacement

    /**
     * The create-landscape hint state. resetDiscoveryState sets it to null, which checkDiscovery
     * treats as not visible.
     */
    private val _discoveryState: MutableLiveData<DiscoveryState?> = SingleEventLiveData()
    val discoveryState: LiveData<DiscoveryState?> get() = _discoveryState

    private val _isRestoringField: MutableLiveData<Boolean> = SingleEventLiveData()

    /**
     * Posted by onItemClick for a premium item in selection mode without an unlimited license.
     * onInstallFullVersionClick hides it again.
     */
    private val _unlockOfferState: MutableLiveData<Options2> = SingleEventLiveData()
    val unlockOfferState: LiveData<Options2> get() = _unlockOfferState

    /**
     * Fired by onDisposeTimeTick, once the dispose timer ticks after the fragment was hidden.
     */
    private val _finishEvent: MutableLiveData<Boolean> = SingleEventLiveData()
    val finishEvent: LiveData<Boolean> get() = _finishEvent

    /**
     * Stays true until the first automatic scroll to the selected item is posted, either by
     * performScrollAfterItemLoad or by the reload source in categoryState. After that, loads and
     * reloads do not scroll again on their own.
     */
    private var autoScrollPending = true

    /**
     * Id of the item currently marked selected. It starts from the params in updateSelectedId and
     * follows each onItemSelectionChanged call. onItemsLoaded and finishWithResult read it.
     */
    private val landscapeItemState = LandscapeIdHolder()

    private val _showcaseState: MutableLiveData<ViewState> = SingleEventLiveData()
    val showcaseState: LiveData<ViewState> get() = _showcaseState

    private val _categoriesLoaded: MutableLiveData<Boolean> = SingleEventLiveData()
    val categoriesLoaded: LiveData<Boolean> get() = _categoriesLoaded

    /**
     * Source of every category and item. Its categoriesEvent, reloadEvents, itemChangedEvent and
     * showcase events drive most of this class.
     */
    private val itemRepository = ViewItemRepository("LandscapeOrganizer")

    private val importController = ImportLandscapeController()

    /**
     * License state taken once when the model is built. isReloadRequired compares it with the
     * current state to notice a license change.
     */
    private val isUnlimitedLicense: Boolean = YoModel.licenseManager.isUnlimited

    private val migrationController = LandscapeMigrationController()

    /**
     * Assigned only in updateParams. Any read before that throws, since the field is lateinit.
     */
    private lateinit var _landscapeOrganizerParams: LandscapeOrganizerParams

    /**
     * Becomes true after a creation, a card edit or a created-from-card result, and is reported in
     * the result.
     */
    private var isModified = false
    /**
     * Set once by onThumbnailLoadingFinished. From then on, categories from later loads show
     * thumbnails at once.
     */
    private var thumbnailsLoaded = false
    /**
     * Set by onStorageReady. It is cleared by onRestoringFinished when a following reload reaches
     * onCategoryStateChanged, unless the author category is locked.
     */
    private var isRestoring = false
    private var disposeTimer: IdleTimer? = null
    private var pendingReload = false
    /**
     * Sent to the landscape card. It starts as 1 in onViewCreated and becomes 0 when the location
     * has its own landscape other than #global. A card result carrying bindingPropItem overwrites
     * it. setResult turns the value 1 into result.isGlobal.
     */
    private var landscapeBinding = 0
    /**
     * Keeps the reply-to-comment card from reopening after a restore. It is saved under
     * comment_opened and reset by handleNewArguments.
     */
    private var isCommentOpened = false

    /**
     * Maps the showcase resource state to a ViewState and posts it. Null resources are ignored.
     * onItemsLoaded repeats the same mapping.
     */
    private val showcaseObserver: (Resource<MutableList<CategoryViewItem>>?) -> Unit = { resource ->
        if (resource != null) {
            Logger.log("LandscapeOrganizerViewModel", "onShowcaseResourceUpdated: state=${resource.state}")
            val state = if (resource.isLoading) ViewState.createLoading() else if (resource.isError) ViewState.createReady() else ViewState.createEmpty()
            _showcaseState.value = state
        }
    }

    /**
     * Runs when the location manager changes. It looks up the landscape bound to the newly
     * selected location. When that differs from the selected landscape, it unselects the old item,
     * selects and highlights the new one, shows it in the header and records it in the params.
     * With no landscape selected in the params, nothing happens.
     */
    private val locationObserver: (Event2?) -> Unit = {
        val landscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(locationManager.selectedId)
        if (landscapeOrganizerParams.selectedLandscapeId != landscapeId && landscapeOrganizerParams.selectedLandscapeId != null) {
            // A landscape can also appear in the recent category. The copy outside it is the one
            // to mark.
            val item = itemRepository.findItemWhere(landscapeId) { it.category != "recent" }
            if (item != null) {
                Logger.log("LandscapeOrganizerViewModel", "onLocationManagerChange: item=$item")
                val selection = SelectedLandscape.fromViewItem(item)
                updateItemSelection(selection)
                updateSelectedItem(selection)
                updateCurrentLandscape(selection)
                landscapeOrganizerParams.selectedLandscapeId = landscapeId
            }
        }
    }

    /**
     * Registers the repository listeners before any load can fire. A null category list fails
     * checkNotNull.
     */
    init {
        itemRepository.categoriesEvent.add { list ->
            onItemsLoaded(checkNotNull(list))
        }
        itemRepository.getShowcaseRepo().resultEvent.add(showcaseObserver)
    }

    /**
     * Property initializers and init blocks run in textual order. The next init block uses this
     * controller, so the declaration has to stay above it.
     */
    private val photoController = EditLandscapeController()

    init {
        // A rename reloads the author category through onLandscapeCreated.
        photoController.renamedLandscapeId.add { _: String -> onLandscapeCreated() }
        // Controller codes are remapped by mapPhotoRequestCode, so 1 becomes 2, 2 becomes 3, 3
        // becomes 9 and 4 becomes 7. The request's uri travels as the label, and a missing bundle
        // is replaced by an empty one.
        photoController.navigationRequests.add { request ->
            val copy = ActivityRequest(mapPhotoRequestCode(request.code), 0)
            copy.bundle = request.bundle ?: Bundle2()
            copy.label = request.uri
            _activityRequestState.value = copy
        }
        // The code is rewritten from 1 to 124 on the copy() result, not on the request the
        // controller sent.
        photoController.permissionRequests.add { request ->
            val copy = checkNotNull(request).copy()
            copy.requestCode = mapPermissionRequestCode(copy.requestCode)
            _permissionRequestState.value = copy
        }
        photoController.lifecycleEvents.add { message ->
            _toastMessage.value = message
        }
        val createResultRef = HandleCreateLandscapeResultRef(this)
        // Each edit result is wrapped as a CreateLandscapeResult with the landscape id and a null
        // title.
        photoController.resultEvents.add { result -> createResultRef(CreateLandscapeResult(result.landscapeId, null)) }
        // A photo browse signal triggers the same author and recent reloads as a storage change,
        // and also sets isRestoring.
        photoController.photoBrowseSignal.add { _: Any? ->
            onStorageReady()
        }
        // The import controller reports progress and toasts straight into the shared LiveData
        // fields.
        importController.onProgressViewStateChanged = { _progressState.value = it }
        importController.onShowToast = { _toastMessage.value = it }
        importController.onShowStoragePermissionWizard = {
            onShowStoragePermissionWizard?.invoke(PermissionKind.SAVE_LANDSCAPE)
        }
        importController.onLandscapeCategoryUpdated = { categoryId ->
            itemRepository.reloadCategory(categoryId)
        }
        // After an import, the landscape's category is reloaded. Once that reload task finishes,
        // CreateLandscapeOnComplete runs once for the new landscape. When reloadCategory returns
        // no task, nothing follows the import.
        importController.onLandscapeImported = { categoryId, landscapeId ->
            val task = itemRepository.reloadCategory(categoryId)
            if (task != null) {
                task.onFinishSignal.addOnce(
                    asListener(CreateLandscapeOnComplete(task, this@LandscapeOrganizerViewModel, landscapeId, categoryId))
                )
            }
        }
        // Migration shares the progress LiveData. Its changedSignal ends in onStorageReady, which
        // reloads the author and recent categories.
        migrationController.setProgressViewState(_progressState)
        migrationController.changedSignal.add { _: Any? -> onStorageMigrationFinish() }
    }

    val actionModeController = ActionModeController()

    init {
        // Edit requests accept only code 1, which becomes 6. onActivityLaunched finishes action
        // mode for code 6, and onActivityResult cancels it for the same code.
        actionModeController.navigationRequests.add { request ->
            val copy = ActivityRequest(mapEditRequestCode(request.code), 0)
            copy.bundle = request.bundle ?: Bundle2()
            copy.label = request.uri
            _activityRequestState.value = copy
        }
        // Deletion is attempted only when the repository allows it, because && stops early
        // otherwise. Items with a local path are deleted as files, the rest through the documents
        // repository. The boolean goes back to the controller.
        actionModeController.onDeleteItemCallback = { item ->
            itemRepository.canDeleteItem(item) && if (item.landscapeInfo?.localPath != null) {
                FileLandscapeRepository.deleteLandscape(item)
            } else {
                DocumentsLandscapeRepository.deleteItemFiles(item)
            }
        }
        // Keeps the title in step with the selection: an update for a selected item retitles the
        // screen.
        itemUpdateSignal.add { update ->
            if (update != null) {
                val item = update.value
                if (item.isSelected) {
                    updateTitle(item)
                }
            }
        }
    }

    val actionModeState: ObservableValue<ActionModeState> get() = actionModeController.actionModeState

    /**
     * Each read builds a new MediatorLiveData over three sources: category redraws, action mode
     * events and repository reloads. Every reader therefore gets its own instance.
     */
    val categoryState: LiveData<CategoryOptions>
        get() {
            val mediator = MediatorLiveData<CategoryOptions>()
            mediator.addSource(_categoriesState) { state -> mediator.value = state }
            mediator.addSource(actionModeController.actionModeEvents) { state -> mediator.value = state }
            // A reload first completes any pending restore and current-item work in
            // onCategoryStateChanged, then the state is forwarded to the view.
            mediator.addSource(itemRepository.reloadEvents) { state ->
                onCategoryStateChanged(state)
                mediator.value = state
                // The first automatic scroll. For example, if the reloaded category holds its
                // selected item at index 4 and the category appears in the loaded list, the
                // placement (categoryId, 4) is posted as a horizontal scroll and the flag drops.
                // With no selected item or an unlisted category, nothing is posted and the flag
                // stays set.
                if (autoScrollPending) {
                    val category = itemRepository.getCategory(state.categoryId) ?: return@addSource
                    val itemIndex = category.items.indexOfFirst { it.isSelected }
                    var categoryIndex = -1
                    val categories = itemRepository.categoriesEvent.value
                    if (categories != null) {
                        categoryIndex = categories.indexOfFirst { it.id == state.categoryId }
                    }
                    if (itemIndex >= 0 && categoryIndex >= 0) {
                        autoScrollPending = false
                        val placement = CategoryPlacement(state.categoryId, itemIndex)
                        placement.vertical = false
                        placement.middle = _landscapeOrganizerParams.scrollToMiddle
                        _categoryPlacement.value = placement
                    }
                }
            }
            return mediator
        }

    val landscapeCategories: ObservableValue<MutableList<CategoryViewItem>?> get() = itemRepository.categoriesEvent

    val landscapeOrganizerParams: LandscapeOrganizerParams get() = _landscapeOrganizerParams

    private val locationManager: LocationManager get() = YoModel.locationManager

    /**
     * Opens the card at the given comment and records that it was opened, so onViewCreated does
     * not open it again.
     */
    private fun openLandscapeCardForRequest(request: ReplyToCommentParams) {
        openLandscapeCard(request.landscapeViewItem, request.commentHex)
        isCommentOpened = true
    }

    /**
     * Runs on every repository reload. It finishes a pending restore and, while the header is
     * empty, fills it with the params' selected landscape if the reloaded category contains it.
     */
    private fun onCategoryStateChanged(state: CategoryOptions) {
        if (isRestoring) {
            // The restore completes on the first reload after onStorageReady, whichever category
            // that reload was for.
            onRestoringFinished(checkNotNull(itemRepository.categoriesEvent.value))
        }
        if (currentLandscape.value.item == null) {
            val selectedId = landscapeOrganizerParams.selectedLandscapeId
            if (selectedId != null) {
                val item = itemRepository.getCategory(state.categoryId)?.items?.firstOrNull { it.landscapeId == selectedId }
                if (item != null) {
                    updateCurrentItem(item)
                }
            }
        }
    }

    /**
     * Posts the scroll to the position found by onItemsLoaded. The scroll is vertical when the
     * params name a selected landscape. Indexes of -1 mean no match: nothing is posted and
     * autoScrollPending stays true.
     */
    private fun performScrollAfterItemLoad(categoryIndex: Int, itemIndex: Int) {
        val verticalScroll = _landscapeOrganizerParams.selectedLandscapeId != null
        Logger.log(
            "LandscapeOrganizerViewModel",
            "performScrollAfterItemLoad: scroll to cat=$categoryIndex, pos=$itemIndex, verticalScroll=$verticalScroll"
        )
        if (categoryIndex > -1 && itemIndex > -1) {
            autoScrollPending = false
            val categoryId = landscapeCategories.value?.get(categoryIndex)?.id ?: return
            val placement = CategoryPlacement(categoryId, itemIndex)
            placement.vertical = verticalScroll
            placement.middle = _landscapeOrganizerParams.scrollToMiddle
            _categoryPlacement.postValue(placement)
        }
    }

    /**
     * Setting null rather than a hidden state lets a later checkDiscovery show the hint again.
     */
    private fun resetDiscoveryState() {
        _discoveryState.value = null
    }

    /**
     * Posts a highlighted, horizontal scroll to the item. The category list must already be
     * loaded, or checkNotNull throws. An unknown category is only logged.
     */
    private fun scrollToLandscapeItem(item: LandscapeViewItem) {
        val categories = checkNotNull(itemRepository.categoriesEvent.value)
        val categoryIndex = categories.indexOfFirst { it.id == item.category }
        if (categoryIndex == -1) {
            Logger.log("LandscapeOrganizerViewModel", "scrollToLandscapeItem: missing category ${item.category}")
            return
        }
        val itemIndex = categories[categoryIndex].items.indexOfFirst { it.landscapeId == item.landscapeId }
        val placement = CategoryPlacement(item.category, itemIndex)
        placement.vertical = false
        placement.highlighted = true
        _categoryPlacement.value = placement
    }

    /**
     * Builds the result the host receives. With the home geo location selected, its city id is
     * stored in the UI options. isGlobal is reported only outside selection mode. needsReload is
     * set for the #random selection or when checkUserLandscapeChanged sees a move into or out of
     * the author category.
     */
    private fun setResult(selection: SelectedLandscape?, resultCode: Int, initialId: String?) {
        val result = LandscapeOrganizerResult()
        if (_landscapeOrganizerParams.homeGeoSelected) {
            val locationId = locationManager.geoLocationInfo.locationId
            if (locationId != null) {
                val cityId = locationManager.resolveCityIdOrNull(locationId)
                UiOptions.Hud.landscapeOrganizer.lastGeoLocationCityId = cityId
            }
        }
        if (_landscapeOrganizerParams.homeGeoSelected && !_landscapeOrganizerParams.landscapeSelectionMode) {
            result.isGlobal = landscapeBinding == 1
        }
        val landscapeId = selection?.landscapeId
        val title = selection?.title
        result.landscapeId = landscapeId
        result.landscapeName = title
        result.isModified = isModified
        // A null selection, as from the back button, reports enabled as false.
        result.enabled = selection?.isUnlocked ?: false
        result.galleryAndCameraDiscovery = photoController.isShowDiscoveryHint
        if ("#random" == _landscapeOrganizerParams.selectedLandscapeId) {
            result.needsReload = true
        }
        if (landscapeId != null && checkUserLandscapeChanged(landscapeId, initialId)) {
            result.needsReload = true
        }
        Logger.log("LandscapeOrganizerViewModel", "setResult: $landscapeId, modified=$isModified, unlocked=${result.enabled}")
        result.resultCode = resultCode
        _resultState.value = result
    }

    /**
     * Stops the timer and removes its listeners, so a stopped timer cannot reach
     * onDisposeTimeTick. It does nothing when no timer is held.
     */
    private fun cancelDisposeTimer() {
        val timer = disposeTimer
        if (timer != null) {
            Logger.log("LandscapeOrganizerViewModel", "cancelDisposeTimer")
            timer.stop()
            timer.onTick.removeAll()
            disposeTimer = null
        }
    }

    /**
     * Option codes are 0 for Camera, 1 for Photos and 2 for Browse. Each is added only when the
     * params or isBrowseEnabled allow it, so the menu can have anywhere from zero to three
     * entries.
     */
    private fun showCreateLandscapeMenu() {
        val menu = DialogRequest(true)
        val items = ArrayList<Titled>()
        if (_landscapeOrganizerParams.openCameraEnabled) {
            items.add(Titled(0, Localizer.get("Camera")))
        }
        if (_landscapeOrganizerParams.openEnabled) {
            items.add(Titled(1, Localizer.get("Photos")))
        }
        if (isBrowseEnabled) {
            items.add(Titled(2, Localizer.get("Browse")))
        }
        menu.options = items.toTypedArray()
        actionsMenuState.value = DialogStateHolder(menu)
    }

    /**
     * Shows the hint only when the edit controller asks for it and it is not already visible, so a
     * visible state is not posted again.
     */
    private fun checkDiscovery() {
        if (!photoController.isShowDiscoveryHint) {
            return
        }
        val state = _discoveryState.value
        if (state != null && state.isVisible) {
            return
        }
        _discoveryState.value = DiscoveryState(true)
    }

    /**
     * Only author landscapes can be edited here. If the sky was not auto-masked, the sky editor
     * opens directly. Otherwise a two-option menu follows, and onEditMenuItemClick handles the
     * choice.
     */
    private fun onCurrentLandscapeEditClick() {
        val item = currentLandscape.value.item ?: return
        if (item.category != "author") {
            return
        }
        val info = item.landscapeInfo ?: return
        if (!info.defaultView.manifest.wasSkyAutoMasked) {
            photoController.onSkyEditorClick(item)
            return
        }
        val menu = DialogRequest(true)
        menu.options = arrayOf(
            Titled(268435456, Localizer.get("Cut the sky yourself")),
            Titled(16777216, ActionModeState.describeAction(16777216))
        )
        menuState.value = menu
    }

    /**
     * Rebuilds the header card from the params' selected id, and only outside selection mode. A
     * local landscape needs a manifest and a known category, or the card is cleared. Remote and
     * native ids get a bare item with a thumbnail URL. #random uses the repository's random item.
     * An item without a thumbnail URL leaves the card as it was.
     */
    private fun showCurrentLandscape() {
        if (landscapeOrganizerParams.landscapeSelectionMode) {
            return
        }
        val landscapeId = landscapeOrganizerParams.selectedLandscapeId ?: return
        val info = LandscapeInfoCollection.get(landscapeId)
        // Example: a remote id makes isKnownSource true and isLocal false, so the manifest check
        // below is skipped.
        val isKnownSource = LandscapeInfo.isRemote(landscapeId) or LandscapeInfo.isNative(landscapeId) or (landscapeId == "#random")
        val isLocal = !isKnownSource
        var thumbnailUrl: String? = null
        if (isLocal) {
            if (info == null || !info.hasManifest) {
                updateCurrentItem(null)
                return
            }
        }
        val item: LandscapeViewItem
        if (landscapeId == "#random") {
            item = itemRepository.randomItem() ?: return
        } else if (isLocal) {
            checkNotNull(info)
            val categoryId = itemRepository.findCategoryOf(landscapeId)
            if (categoryId == null) {
                updateCurrentItem(null)
                return
            }
            item = FileLandscapeRepository.toItem(categoryId, info)
        } else {
            // The empty category marks this bare item. onItemsLoaded later replaces such an item
            // with the real list item.
            item = LandscapeViewItem("", landscapeId)
            // Remote ids are shortened through LandscapeServer. Other ids are used as they are.
            item.shortId = if (LandscapeInfo.isRemote(landscapeId)) LandscapeServer.getShortId(landscapeId) else landscapeId
            if (LandscapeInfo.isRemote(landscapeId)) {
                thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(item.shortId)
            } else if (LandscapeInfo.isNative(landscapeId)) {
                thumbnailUrl = NativeLandscapeRepository.buildThumbnailUrl(landscapeId)
            }
            item.thumbnailUrl = thumbnailUrl
        }
        if (item.thumbnailUrl == null) {
            return
        }
        updateCurrentItem(item)
    }

    /**
     * True when the selection moved into or out of the author category compared with [initialId],
     * the id landscapeItemState held before the selection, so the host must reload user landscape
     * data.
     */
    private fun checkUserLandscapeChanged(landscapeId: String, initialId: String?): Boolean {
        val item = itemRepository.findLandscapeItem("author", landscapeId)
        if (item != null && initialId == null) {
            return true
        }
        if (initialId != null) {
            val initialItem = itemRepository.findLandscapeItem("author", initialId)
            if (initialItem != null && item == null) {
                return true
            }
            if (initialItem == null && item != null) {
                return true
            }
        }
        return false
    }

    /**
     * The fragment-hidden idle timer, with a timeout of 600,000 ms (ten minutes). A tick sets
     * finishEvent unless onShowFragment, onDestroyFragment or onCleared cancels the timer first.
     */
    private fun startDisposeTimer() {
        Logger.log("LandscapeOrganizerViewModel", "startDisposeTimer: ...")
        val timer = IdleTimer(DISPOSE_TIMEOUT_MS, 1)
        timer.onTick.addListener(DisposeTimerListener())
        timer.start()
        disposeTimer = timer
    }

    /**
     * A null item gets an inactive ActionModeState(false). The new state is published only when ==
     * reports it differs from the current one.
     */
    private fun updateCurrentItem(item: LandscapeViewItem?) {
        val state = CurrentLandscapeState()
        state.item = item
        val actions = if (item == null) null else createCurrentLandscapeActions(item)
        state.actions = actions ?: ActionModeState(false)
        if (currentLandscape.value == state) {
            return
        }
        currentLandscape.value = state
    }

    /**
     * Action ids: 1 is always added. 2 is added when this landscape is the one resolved for the
     * params' location and its manifest has a non-empty surprise menu. 256 is added for native or
     * remote ids. 16 is added with the inverse of isAuthor. Author items also get 65536, then
     * 1048576 when the view wants sky, and finally 268435456 titled Edit Landscape.
     */
    private fun createCurrentLandscapeActions(item: LandscapeViewItem): ActionModeState {
        val actions = ActionModeState(true)
        val locationId = _landscapeOrganizerParams.locationInfo.id
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        if (landscapeId == item.landscapeId) {
            val info = LandscapeInfoCollection.get(landscapeId)
            if (info != null) {
                val manifest = if (info.hasManifest) info.manifest else null
                if (manifest != null) {
                    val surpriseMenuUi = manifest.surpriseMenuUi
                    if (surpriseMenuUi != null && surpriseMenuUi.children.isNotEmpty()) {
                        actions.addAction(2, true)
                    }
                }
            }
        }
        actions.addAction(1, true)
        if (LandscapeInfo.isNative(item.landscapeId) || LandscapeInfo.isRemote(item.landscapeId)) {
            actions.addAction(256, true)
        }
        val isAuthor = item.category == "author"
        actions.addAction(16, !isAuthor)
        if (isAuthor) {
            actions.addAction(65536, false)
            val info = item.landscapeInfo
            if (info != null && info.defaultView.manifest.wantSky) {
                actions.addAction(1048576, false)
            }
            actions.actions.add(ActionStateItem(268435456, Localizer.get("Edit Landscape"), false))
        }
        return actions
    }

    /**
     * Fills the header from the repository's own item, so flags set by the selection are kept. The
     * random category uses the repository's random item. Nothing changes in selection mode or when
     * the item is missing.
     */
    private fun updateCurrentLandscape(selection: SelectedLandscape) {
        if (landscapeOrganizerParams.landscapeSelectionMode) {
            return
        }
        if (selection.categoryId == "random") {
            val item = itemRepository.randomItem()
            if (item != null) {
                updateCurrentItem(item)
            }
        } else {
            val item = itemRepository.findLandscapeItem(selection.categoryId, selection.landscapeId)
            if (item != null) {
                updateCurrentItem(item)
            }
        }
    }

    /**
     * Unselects the previous non-recent item when the id changes, then selects the new one.
     * Finally it clears and saves the landscape's isNew flag. Without LandscapeInfo, only the
     * selection changes.
     */
    private fun updateItemSelection(selection: SelectedLandscape?) {
        if (selection == null) {
            return
        }
        val info = LandscapeInfoCollection.get(selection.landscapeId)
        val selectedId = _landscapeOrganizerParams.selectedLandscapeId
        val landscapeId = selection.landscapeId
        // This must come before the select call below. onItemSelectionChanged overwrites
        // landscapeItemState, and unselecting afterwards would leave it null.
        if (selectedId != null && landscapeId != selectedId) {
            val item = itemRepository.findItemWhere(selectedId) { it.category != "recent" }
            if (item != null) {
                onItemSelectionChanged(item.category, item.landscapeId, false)
            }
        }
        onItemSelectionChanged(selection.categoryId, selection.landscapeId, true)
        if (info == null) {
            Logger.log("LandscapeOrganizerViewModel", "landscapeInfo is null")
            return
        }
        info.isNew = false
        info.apply()
        LandscapeInfoCollection.apply()
    }

    /**
     * previousId is read before updateItemSelection overwrites landscapeItemState, so setResult
     * can compare author membership before and after. A null selection only reports the result
     * code.
     */
    internal fun finishWithResult(selection: SelectedLandscape?, resultCode: Int) {
        val previousId = landscapeItemState.landscapeId
        if (selection != null) {
            updateItemSelection(selection)
            updateSelectedItem(selection)
            updateCurrentLandscape(selection)
        }
        setResult(selection, resultCode, previousId)
    }

    private fun onDisposeTimeTick() {
        Logger.log("LandscapeOrganizerViewModel", "onDisposeTimeTick")
        _finishEvent.value = true
    }

    /**
     * Seeds the selected id from the params. onItemsLoaded uses it to mark the selected item.
     */
    private fun updateSelectedId(params: LandscapeOrganizerParams) {
        landscapeItemState.landscapeId = params.selectedLandscapeId
    }

    /**
     * Only new or unlocked selections count as a change, and an unlocked one is also selected in
     * the showcase. Without a change, a category still flagged new is cleared, redrawn and saved.
     * With a change, the item is dispatched again as highlighted.
     */
    private fun updateSelectedItem(selection: SelectedLandscape?) {
        if (selection == null) {
            return
        }
        val isNew = selection.isNew
        val isChanged: Boolean
        if (!isNew && !selection.isUnlocked) {
            isChanged = false
        } else {
            selection.isNew = false
            if (selection.isUnlocked) {
                itemRepository.selectShowcaseItem(selection.categoryId, selection.landscapeId)
            }
            isChanged = true
        }
        val category = itemRepository.categoryMap[selection.categoryId] ?: return
        if (!isChanged) {
            if (!category.isNew) {
                return
            }
            category.isNew = false
            val state = CategoryOptions(category.id)
            state.isEnabled = true
            _categoriesState.value = state
            itemRepository.getShowcaseRepo().saveItemNewState(category)
            return
        }
        val index = category.items.indexOfFirst { it.landscapeId == selection.landscapeId }
        val item = category.items[index]
        itemUpdateSignal.dispatch(LandscapeListItem.createHighlighted(index, item))
    }

    /**
     * Order: the item's own title when it shows one, otherwise Random landscape for the random
     * category, otherwise the generic title.
     */
    private fun updateTitle(item: LandscapeViewItem) {
        val title = if (item.showTitle) {
            item.title ?: Localizer.get("Landscape")
        } else if (item.category == "random") {
            Localizer.get("Random landscape")
        } else {
            Localizer.get("Landscape")
        }
        titleState.value = title
    }

    /**
     * landscapeItemState takes the id on select and null on unselect, so the last call decides its
     * value. The item is re-dispatched highlighted at its index.
     */
    private fun onItemSelectionChanged(categoryId: String, landscapeId: String, isSelected: Boolean) {
        Logger.debug("LandscapeOrganizerViewModel", "onItemSelectionChanged: cat=$categoryId, lid=$landscapeId selected $isSelected")
        landscapeItemState.landscapeId = if (isSelected) landscapeId else null
        val category = itemRepository.getCategory(categoryId) ?: return
        val item = category.items.firstOrNull { it.landscapeId == landscapeId } ?: return
        item.isSelected = isSelected
        val index = category.items.indexOf(item)
        itemUpdateSignal.dispatch(LandscapeListItem.createHighlighted(index, item))
    }

    /**
     * Runs for every categoriesEvent value. It marks the selected item and finds the params'
     * target position. It then hands the category map to action mode and sets the native layout,
     * progress and showcase state. Last come the first scroll, the header card and the title, and,
     * when checks are enabled, a check for unique category id hashes.
     */
    private fun onItemsLoaded(categories: List<CategoryViewItem>) {
        val startMs = System.currentTimeMillis()
        Logger.log("LandscapeOrganizerViewModel", "onItemsLoaded: categories count ${categories.size}")
        val selectedId = landscapeItemState.landscapeId
        // With nothing or a native landscape selected, non-native categories wait for
        // onThumbnailLoadingFinished before showing thumbnails.
        if (selectedId == null || NativeLandscapeIds.isNative(selectedId)) {
            for (category in categories) {
                if ("native" != category.id) {
                    category.showThumbnails = thumbnailsLoaded
                }
            }
        }
        var categoryIndex = -1
        var itemIndex = -1
        var found = false
        var selectedItem: LandscapeViewItem? = null
        for (i in categories.indices) {
            val category = categories[i]
            for (j in category.items.indices) {
                val item = category.items[j]
                // With no selected id, the native village landscape counts as selected.
                val isSelected = (selectedId == null && item.category == "native" && item.landscapeId == NativeLandscapeIds.ID_LANDSCAPE_VILLAGE) || (selectedId != null && selectedId == item.landscapeId)
                item.isSelected = isSelected
                if (isSelected) {
                    val targetId = _landscapeOrganizerParams.selectedLandscapeId
                    selectedItem = item
                    // Without a target id in the params, the search stops at the first selected
                    // item. With one, it stops at the target and records its position: a target at
                    // index 3 of the second category gives categoryIndex 1 and itemIndex 3.
                    if (targetId == null) {
                        found = true
                    }
                }
                if (_landscapeOrganizerParams.selectedLandscapeId != null &&
                    _landscapeOrganizerParams.selectedLandscapeId == item.landscapeId
                ) {
                    itemIndex = j
                    categoryIndex = i
                    found = true
                }
                if (found) {
                    break
                }
            }
            if (found) {
                break
            }
        }
        val categoryMap = checkNotNull(itemRepository.categoryMap)
        actionModeController.setCategoryViewItemMap(categoryMap)
        val isPortrait = isPortrait()
        // layoutType is 0 in portrait and 1 otherwise. onConfigurationChanged keeps it in step
        // after rotation.
        checkNotNull(categoryMap["native"]).layoutType = if (isPortrait) 0 else 1
        Logger.log(
            "LandscapeOrganizerViewModel",
            "onItemsLoaded: items loading finished in ${System.currentTimeMillis() - startMs} ms"
        )
        _categoriesLoaded.value = true
        // A running import keeps the progress view up with its wait text.
        if (!importController.isRunning()) {
            _progressState.postValue(Options2(false))
        } else {
            _progressState.postValue(Options2(true, Localizer.get("Please wait...")))
        }
        val resource = itemRepository.getShowcaseRepo().resultEvent.value
        val showcaseState = if (resource.isLoading) ViewState.createLoading() else if (resource.isError) ViewState.createReady() else ViewState.createEmpty()
        _showcaseState.postValue(showcaseState)
        // While restoring, scrolling is left to onRestoringFinished.
        if (!isRestoring && autoScrollPending) {
            performScrollAfterItemLoad(categoryIndex, itemIndex)
        }
        val currentItem = currentLandscape.value.item
        val noCurrentItem = currentItem == null
        val isUnassignedItem = "" == currentItem?.category
        // The header changes only when it is empty or shows a bare item with an empty category, as
        // built by showCurrentLandscape. It also waits while the selected item's category holds a
        // stub item.
        if (selectedItem != null && (isUnassignedItem or noCurrentItem)) {
            val selectedCategoryId = selectedItem.category
            val category = categories.firstOrNull { it.id == selectedCategoryId }
            val busyItem = category?.items?.firstOrNull { it.isStub }
            if (busyItem == null) {
                updateCurrentItem(selectedItem)
            }
        }
        if (selectedItem != null) {
            updateTitle(selectedItem)
        }
        if (BuildConfig.checksEnabled) {
            // Category id hashes must be unique. A duplicate fails check() here.
            val ids = LinkedHashSet<Long>()
            for (category in categories) {
                val id = category.idHash()
                check(ids.add(id)) { "Duplicate id $id" }
            }
        }
        Logger.log(
            "LandscapeOrganizerViewModel",
            "onItemsLoaded: finished in ${System.currentTimeMillis() - startMs} ms"
        )
    }

    private fun onLandscapeCreated() {
        itemRepository.reloadCategory("author")
    }

    /**
     * Reports the restore with a toast and scrolls to the author category when it has items. A
     * locked author category returns early and leaves isRestoring set, so the next reload tries
     * again.
     */
    private fun onRestoringFinished(categories: List<CategoryViewItem>) {
        Logger.log("LandscapeOrganizerViewModel", "onRestoringFinished:")
        val authorCategory = categories.firstOrNull { "author" == it.id }
        if (authorCategory != null && authorCategory.isLocked) {
            return
        }
        val restoredMessage = Localizer.get("Your landscapes restored")
        val hasItems = authorCategory?.items?.isNotEmpty() ?: false
        val message = if (!hasItems) Localizer.get("No landscapes found") else restoredMessage
        _toastMessage.postValue(ErrorMessage(message, true))
        _isRestoringField.postValue(false)
        if (hasItems) {
            val index = categories.indexOf(authorCategory)
            _categoryScrollPosition.postValue(index)
        }
        isRestoring = false
    }

    /**
     * The created landscape becomes the selection in the author category with result code 10.
     * isModified is set so the result reports the change.
     */
    internal fun handleCreateLandscapeResult(result: CreateLandscapeResult?) {
        checkNotNull(result)
        isModified = true
        val landscapeId = checkNotNull(result.landscapeId)
        val title = result.title
        finishWithResult(SelectedLandscape(landscapeId, "author", title), 10)
    }

    private fun isPortrait(): Boolean {
        return portraitFlag.evaluate()
    }

    /**
     * Only result code 10 with a uri points the landscape storage at the chosen folder and
     * reloads.
     */
    private fun onStorageFolderSelected(resultCode: Int, uri: String?) {
        if (resultCode != 10) {
            return
        }
        if (uri == null) {
            return
        }
        AppServices.landscapeStorage.initializeWithUri(uri)
        onStorageReady()
    }

    private fun onStorageMigrationFinish() {
        onStorageReady()
    }

    /**
     * Reloads the author and recent categories. isRestoring makes the first reload finish through
     * onRestoringFinished.
     */
    private fun onStorageReady() {
        isRestoring = true
        itemRepository.reloadCategory("author")
        itemRepository.reloadCategory("recent")
    }

    // Request codes of the controllers are translated into the activity request codes of the organizer
    private fun mapEditRequestCode(code: Int): Int {
        // Only code 1 is expected. Anything else throws Error, which is not an Exception subclass.
        if (code != 1) {
            throw Error("Unexpected code $code")
        }
        return 6
    }

    /**
     * Code 1 becomes 124. createStoragePermissionRequest uses its own code, 123.
     */
    private fun mapPermissionRequestCode(code: Int): Int {
        if (code != 1) {
            throw Error("Unexpected code $code")
        }
        return 124
    }

    /**
     * A code outside 1 to 4 throws.
     */
    private fun mapPhotoRequestCode(code: Int): Int {
        return when (code) {
            1 -> 2
            2 -> 3
            3 -> 9
            4 -> 7
            else -> throw Error("Unexpected code $code")
        }
    }

    /**
     * Pushes new params to the repository and both controllers. The current landscape id goes to
     * action mode.
     */
    private fun onUpdateParams(params: LandscapeOrganizerParams) {
        itemRepository.applyOrganizerParams(params)
        photoController.setOrganizerParams(params)
        actionModeController.setCurrentLandscapeId(params.selectedLandscapeId)
    }

    /**
     * Posts request 4. onActivityResult handles its result with flag 10.
     */
    private fun onBrowseClick() {
        Logger.log("LandscapeOrganizerViewModel", "onBrowseClick")
        val request = ActivityRequest(4, 0)
        _activityRequestState.value = request
    }

    /**
     * A path of unknown type shows a toast. A landscape file goes to the import controller. Any
     * other detected type is passed to openValdeRo.
     */
    private fun onBrowseFileSelected(path: String) {
        val fileType = FileTypes.detect(path)
        if (fileType == null) {
            _toastMessage.value = ErrorMessage(Localizer.get("Landscape file must have an .yla or image extension?"), false)
            return
        }
        if (fileType.isLandscape()) {
            importController.importLandscape(path)
            return
        }
        photoController.openValdeRo(path, false, false)
    }

    /**
     * Posts request 16 with the location, home-geo flag, item, binding and optional comment id.
     * The card's answer comes back through onLandscapeCardResult.
     */
    private fun openLandscapeCard(item: LandscapeViewItem, commentId: String? = null) {
        val arguments = LandscapeArgsFactory.create(
            _landscapeOrganizerParams.locationInfo.id,
            _landscapeOrganizerParams.homeGeoSelected,
            item,
            false,
            landscapeBinding,
            commentId
        )
        val request = ActivityRequest(16, 0)
        request.bundle = arguments
        _activityRequestState.value = request
    }

    /**
     * Using the camera while the hint shows clears the hint and logs the discovery event.
     */
    fun onCameraClick() {
        if (photoController.isShowDiscoveryHint) {
            resetDiscoveryState()
            AnalyticsFacade.logEvent("lo_discovery_open_camera", null)
        }
        photoController.onOpenCamera()
    }

    fun onCameraPhotoTaken(photoFileUri: String) {
        photoController.onCameraPhotoTaken(photoFileUri)
    }

    /**
     * Redraws the author category whenever it has items. The native layout switches only when
     * orientation and layoutType disagree: layoutType 1 in portrait becomes 0. After a switch, a
     * visible hint is posted again.
     */
    fun onConfigurationChanged() {
        Logger.log("LandscapeOrganizerViewModel", "onConfigurationChanged")
        val categoryMap = itemRepository.categoryMap
        val authorCategory = categoryMap["author"]
        val hasAuthorItems = authorCategory?.items?.isNotEmpty() ?: false
        if (hasAuthorItems) {
            val state = CategoryOptions("author")
            state.isEnabled = true
            _categoriesState.value = state
        }
        val isHorizontal = !isPortrait()
        val nativeCategory = checkNotNull(categoryMap["native"])
        if ((nativeCategory.layoutType == 1) == isHorizontal) {
            return
        }
        nativeCategory.layoutType = if (isHorizontal) 1 else 0
        val state = CategoryOptions(nativeCategory.id)
        state.isEnabled = true
        _categoriesState.value = state
        val discovery = _discoveryState.value
        if (discovery?.isVisible ?: false) {
            _discoveryState.value = DiscoveryState(true)
        }
    }

    fun onCreateLandscapeClick() {
        if (photoController.isShowDiscoveryHint) {
            resetDiscoveryState()
        }
        showCreateLandscapeMenu()
    }

    /**
     * Codes match those built in showCreateLandscapeMenu. Any other code throws.
     */
    fun onCreateLandscapeMenuItemClick(item: Titled) {
        when (item.code) {
            0 -> onCameraClick()
            1 -> onDeviceGalleryClick()
            2 -> onBrowseClick()
            else -> throw Error("Unknown item ${item.code}")
        }
    }

    fun onCreateLandscapeTipClose() {
        _discoveryState.value = DiscoveryState(false)
    }

    /**
     * 1 and 256 open the card, 65536 crops, 1048576 levels the horizon, and 268435456 goes through
     * the sky edit flow. Other ids do nothing here.
     */
    fun onCurrentLandscapeActionClick(actionId: Int) {
        Logger.log("LandscapeOrganizerViewModel", "onCurrentLandscapeActionClick: $actionId")
        val item = currentLandscape.value.item ?: return
        when (actionId) {
            1, 256 -> openLandscapeCard(item)
            65536 -> photoController.onCropClick(item)
            1048576 -> photoController.onHorizonLevelClick(item)
            268435456 -> onCurrentLandscapeEditClick()
        }
    }

    /**
     * A click first ends an active action mode. Stub items do not open, and the random tile opens
     * a concrete random item.
     */
    fun onCurrentLandscapeClick() {
        Logger.log("LandscapeOrganizerViewModel", "onCurrentLandscapeClick:")
        if (actionModeController.actionModeState.value.started) {
            actionModeController.exitActionMode()
            return
        }
        var item = currentLandscape.value.item ?: return
        if (item.isStub) {
            return
        }
        if ("random" == item.category) {
            item = checkNotNull(itemRepository.randomItem())
        }
        openLandscapeCard(item)
    }

    fun onDeleteCancelClick() {
        actionModeController.cancelActionMode()
    }

    /**
     * The controller's code 1 is rewritten to 124 on the copy.
     */
    fun createCameraPermissionRequest(): PermissionDialogState {
        val request = photoController.createPermissionRequest().copy()
        request.requestCode = mapPermissionRequestCode(request.requestCode)
        return request
    }

    fun onDeleteConfirmClick() {
        actionModeController.onDeleteConfirmed()
    }

    /**
     * Must run on the main thread. Cancelling the timer here keeps a destroyed fragment from
     * receiving finishEvent.
     */
    fun onDestroyFragment() {
        Logger.log("LandscapeOrganizerViewModel", "onDestroyFragment")
        ThreadUtils.getMainThread().checkThread()
        cancelDisposeTimer()
    }

    /**
     * Request 123. The callback ignores an empty grant array and reloads only if the storage
     * permission is now held.
     */
    fun createStoragePermissionRequest(): PermissionDialogState {
        val request = PermissionDialogState(arrayOf(PermissionType.STORAGE))
        request.requestCode = 123
        request.rationale = Localizer.get("A permission required to open files")
        request.callback = object : PermissionResultCallback() {
            override fun onResult(grantResults: IntArray) {
                if (grantResults.isEmpty()) {
                    return
                }
                if (!permissionApi.hasPermission(PermissionType.STORAGE)) {
                    return
                }
                onStorageReady()
            }
        }
        return request
    }

    fun onDeviceGalleryClick() {
        if (photoController.isShowDiscoveryHint) {
            resetDiscoveryState()
            AnalyticsFacade.logEvent("lo_discovery_browse_for_photo", null)
        }
        photoController.onBrowseForPhoto()
    }

    /**
     * Parses the arguments, pushes them to the collaborators, then seeds the selected id. It must
     * run before anything reads landscapeOrganizerParams.
     */
    fun updateParams(arguments: Bundle2) {
        _landscapeOrganizerParams = LandscapeOrganizerParams.fromArgs(arguments)
        onUpdateParams(_landscapeOrganizerParams)
        updateSelectedId(_landscapeOrganizerParams)
    }

    /**
     * Ids come from the menu built in onCurrentLandscapeEditClick and act on the header item.
     */
    fun onEditMenuItemClick(id: Int) {
        val item = currentLandscape.value.item ?: return
        when (id) {
            16777216 -> photoController.onOutlineClick(item)
            268435456 -> photoController.onSkyEditorClick(item)
        }
    }

    /**
     * Must run on the main thread. The dispose timer starts here and is stopped by onShowFragment
     * or onDestroyFragment.
     */
    fun onHideFragment() {
        Logger.log("LandscapeOrganizerViewModel", "onHideFragment")
        ThreadUtils.getMainThread().checkThread()
        startDisposeTimer()
    }

    fun onHomeClick() {
        pendingReload = true
    }

    /**
     * Reports result code 12 with no selection, then hides the unlock offer.
     */
    fun onInstallFullVersionClick() {
        Logger.log("LandscapeOrganizerViewModel", "onInstallFullVersionClick:")
        finishWithResult(null, 12)
        _unlockOfferState.value = Options2(false)
    }

    /**
     * Stub items are handed to the repository when bound.
     */
    fun onItemBind(item: LandscapeViewItem) {
        if (item.isStub) {
            itemRepository.persistItem(item)
        }
    }

    /**
     * Action mode takes the click first. In selection mode, a premium item without an unlimited
     * license shows the unlock offer, and any other item finishes with code 10. Outside selection
     * mode the card opens, with a concrete random item in place of the random tile.
     */
    fun onItemClick(index: Int, item: LandscapeViewItem) {
        Logger.log("LandscapeOrganizerViewModel", "onItemClick: $item")
        if (actionModeState.value.started) {
            actionModeController.onActionModeSelectItem(index, item)
            return
        }
        val licenseManager = YoModel.licenseManager
        val isLocked = item.isPremium && !licenseManager.isUnlimited
        if (landscapeOrganizerParams.landscapeSelectionMode && isLocked) {
            _unlockOfferState.value = UnlockOfferOptions(true, item.landscapeId)
            return
        }
        if (!landscapeOrganizerParams.landscapeSelectionMode) {
            var cardItem = item
            if ("random" == item.category) {
                cardItem = checkNotNull(itemRepository.randomItem())
            }
            openLandscapeCard(cardItem)
        } else {
            finishWithResult(SelectedLandscape.fromViewItem(item), 10)
        }
    }

    /**
     * result.flags holds the card's result code. 11 is ignored entirely, and any other code may
     * update landscapeBinding first. 12 stops there. 13 reloads the author category. 14 forwards
     * the surprise id. Any other code needs a label, then selects the returned item, or unlocks it
     * when the bundle says so.
     */
    fun onLandscapeCardResult(result: ActivityRequest) {
        val resultCode = result.flags
        Logger.log("LandscapeOrganizerViewModel", "onLandscapeCardResult: $resultCode")
        if (resultCode == 11) {
            return
        }
        if (result.bundle.hasKey("bindingPropItem")) {
            landscapeBinding = result.bundle.getInt("bindingPropItem")
        }
        if (resultCode == 12) {
            return
        }
        if (resultCode == 13) {
            isModified = true
            onLandscapeCreated()
            return
        }
        if (resultCode == 14) {
            val organizerResult = LandscapeOrganizerResult()
            organizerResult.resultCode = resultCode
            organizerResult.surpriseId = result.bundle.getString("extra_surprise_id")
            _resultState.value = organizerResult
            return
        }
        if (result.label == null) {
            return
        }
        if (result.bundle.getBooleanOr("edited", false)) {
            isModified = true
        }
        // A missing item string parses as an empty JSON object.
        var item = LandscapeViewItem.fromJsonString(result.bundle.getStringOr("item", "{}"))
        if ("random" == item.category) {
            // The random tile is replaced by the first item of the random category, which must
            // exist.
            val category = checkNotNull(itemRepository.getCategory("random"))
            item = category.items[0]
        }
        if (result.bundle.getBooleanOr("extra_landscape_unlocked", false)) {
            onLandscapeUnlocked(item)
            return
        }
        scrollToLandscapeItem(item)
        finishWithResult(SelectedLandscape.fromViewItem(item), 10)
    }

    /**
     * Reloads only the edited item's category.
     */
    fun onLandscapeEditedFromCategory(landscapeViewItem: LandscapeViewItem) {
        Logger.log("LandscapeOrganizerViewModel", "onLandscapeEditedFromCategory:")
        itemRepository.reloadCategory(landscapeViewItem.category)
    }

    fun onLandscapeImportClick() {
        onBrowseClick()
    }

    /**
     * Scrolls to the item before finishing with code 10.
     */
    fun onLandscapeSelected(landscapeItem: LandscapeViewItem) {
        scrollToLandscapeItem(landscapeItem)
        finishWithResult(SelectedLandscape.fromViewItem(landscapeItem), 10)
    }

    /**
     * Marks the selection unlocked, so updateSelectedItem treats it as a change and selects it in
     * the showcase.
     */
    fun onLandscapeUnlocked(item: LandscapeViewItem) {
        Logger.log("LandscapeOrganizerViewModel", "onLandscapeUnlocked: ${item.landscapeId}")
        scrollToLandscapeItem(item)
        val selection = SelectedLandscape.fromViewItem(item)
        selection.isUnlocked = true
        finishWithResult(selection, 10)
    }

    /**
     * Removes every listener the model registered or exposed, disposes the controllers and the
     * repository, and cancels the migration and the dispose timer.
     */
    override fun onCleared() {
        itemUpdateSignal.removeAll()
        actionsMenuState.removeAll()
        titleState.removeAll()
        currentLandscape.removeAll()
        premiumState.removeAll()
        menuState.removeAll()
        navigationEvent.removeAll()
        photoController.dispose()
        actionModeController.dispose()
        itemRepository.getShowcaseRepo().resultEvent.remove(showcaseObserver)
        itemRepository.dispose()
        migrationController.cancel()
        cancelDisposeTimer()
        scrollIndexEvent.removeAll()
        locationManager.onChange.remove(locationObserver)
    }

    /**
     * The category is taken from the first item of the list.
     */
    fun onLandscapesDeletedFromCategory(list: List<LandscapeViewItem>?) {
        if (list == null) {
            return
        }
        Logger.log("LandscapeOrganizerViewModel", "onLandscapesDeletedFromCategory: count=${list.size}")
        itemRepository.onLandscapesDeleted(list.first().category, list)
    }

    /**
     * Posts request 10 with a tutorial address that ends in the current language code. A null
     * locale fails checkNotNull.
     */
    fun onLearnMoreClick() {
        val request = ActivityRequest(10, 0)
        val language = checkNotNull(Localizer.getCurrentLocale())
        request.label = "http://tutorials.example/tutorial/create_photo_landscape/" + Localizer.getLanguageCode(language)
        _activityRequestState.value = request
    }

    /**
     * Starts action mode only for items that support it and only when it is not running. Returning
     * true consumes the long click.
     */
    fun onLongClick(index: Int, viewItem: LandscapeViewItem): Boolean {
        val state = actionModeState.value
        if (viewItem.supportsActionMode && !state.started) {
            actionModeController.onStartActionMode(index, viewItem)
            return true
        }
        return false
    }

    /**
     * A click ends an active action mode instead of navigating. Otherwise it dispatches the
     * category screen arguments.
     */
    fun onMoreClick(item: CategoryViewItem) {
        Logger.log("LandscapeOrganizerViewModel", "onMoreClick: $item")
        if (actionModeController.actionModeState.value.started) {
            actionModeController.exitActionMode()
            return
        }
        // Very large categories are passed without their items
        val category = if (item.items.size > 500) CategoryViewItem(item.id, item.title) else item.copy()
        val arguments = CategoryArgsFactory.create(
            _landscapeOrganizerParams.locationInfo.id,
            _landscapeOrganizerParams.homeGeoSelected,
            category
        )
        navigationEvent.dispatch(arguments)
    }

    /**
     * From Android Q on, a missing app folder makes the storage forget its folder and opens the
     * wizard. Otherwise, with access and a uri, an import from that uri starts, and request 13 is
     * posted either way. Below Q, the wizard runs without access. With access, the reload needs
     * the storage permission, which is requested if not held.
     */
    fun onRestoreUserItemsClick() {
        Logger.log("LandscapeOrganizerViewModel", "onRestoreUserItemsClick")
        val storage = AppServices.landscapeStorage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!storage.hasYoWindowDir()) {
                storage.forgetStorageFolder()
                onShowStoragePermissionWizard?.invoke(PermissionKind.RESTORATION)
                return
            }
            val uri = storage.storageUri
            if (storage.hasStorageAccess() && uri != null) {
                importController.importLandscapesFromUri(uri.toString())
            }
            val request = ActivityRequest(13, 0)
            _activityRequestState.value = request
            return
        }
        if (!AppServices.landscapeStorage.hasStorageAccess()) {
            onShowStoragePermissionWizard?.invoke(PermissionKind.RESTORATION)
            return
        }
        if (permissionApi.hasPermission(PermissionType.STORAGE)) {
            onStorageReady()
        } else {
            _permissionRequestState.value = createStoragePermissionRequest()
        }
    }

    /**
     * The progress view's cancel button: the import (the one progress that can be cancelled)
     * stops.
     */
    fun onProgressCancel() {
        importController.onImportCancel()
    }

    /**
     * The screen's test button: asks for the storage permission the landscape files need.
     */
    fun onTestButtonClick() {
        _permissionRequestState.value = createStoragePermissionRequest()
    }

    /**
     * Asks the showcase repository to load again. The result reaches the view through
     * showcaseObserver.
     */
    fun onRetryShowcaseLoad() {
        Logger.log("LandscapeOrganizerViewModel", "onRetryShowcaseLoad")
        itemRepository.getShowcaseRepo().refresh()
    }

    /**
     * Both controllers save their own state. The comment_opened key is read back in onViewCreated.
     */
    fun onSaveInstanceState(outState: Bundle2) {
        photoController.onSaveInstanceState(outState)
        importController.onSaveInstanceState(outState)
        outState.putBoolean("comment_opened", isCommentOpened)
    }

    /**
     * Must run on the main thread. It cancels the dispose timer, reloads the random category when
     * it is selected, and re-dispatches native items whose flags changed. Finally it rebuilds the
     * header card.
     */
    fun onShowFragment() {
        Logger.log("LandscapeOrganizerViewModel", "onShowFragment")
        ThreadUtils.getMainThread().checkThread()
        cancelDisposeTimer()
        if ("#random" == _landscapeOrganizerParams.selectedLandscapeId) {
            itemRepository.reloadCategory("random")
        }
        val nativeCategory = itemRepository.getCategory("native")
        if (nativeCategory != null) {
            nativeCategory.items.forEachIndexed { index, item ->
                if (NativeLandscapeRepository.updateItemFlags(item)) {
                    val updatedItem = nativeCategory.items[index]
                    itemUpdateSignal.dispatch(LandscapeListItem.createHighlighted(index, updatedItem))
                }
            }
        }
        showCurrentLandscape()
    }

    /**
     * A new reply-to-comment request always opens, even if an earlier one was already shown.
     */
    fun handleNewArguments(bundle: Bundle2) {
        val cardRequest = LandscapeOrganizerParams.fromArgs(bundle).replyToComment
        if (cardRequest != null) {
            isCommentOpened = false
            openLandscapeCardForRequest(cardRequest)
        }
    }

    /**
     * Code 7 is passed to onEraserResult and code 9 to applyEraserResult. These are the codes
     * mapPhotoRequestCode produces for controller codes 4 and 3.
     */
    fun onValdeRoResult(requestCode: Int, eraserResult: LandscapeResult) {
        when (requestCode) {
            7 -> photoController.onEraserResult(eraserResult)
            9 -> photoController.applyEraserResult(eraserResult)
        }
    }

    /**
     * Stays true unless the location and license state are unchanged and the new params name
     * neither a landscape nor a scroll target. A reply-to-comment request in the stored params
     * always requires a reload.
     */
    fun isReloadRequired(params: LandscapeOrganizerParams): Boolean {
        val cardRequest = landscapeOrganizerParams.replyToComment
        var isRequired = true
        if (cardRequest != null) {
            return true
        }
        val licenseManager = YoModel.licenseManager
        if (!_landscapeOrganizerParams.isLocationChanged(params) && isUnlimitedLicense == licenseManager.isUnlimited) {
            if (params.selectedLandscapeId.isNullOrEmpty() && params.scrollToLandscape == null) {
                isRequired = false
            }
        }
        return isRequired
    }

    /**
     * Must run on the main thread. The results arrive through categoriesEvent in onItemsLoaded.
     */
    fun loadCategories() {
        Logger.log("LandscapeOrganizerViewModel", "loadCategories")
        ThreadUtils.getMainThread().checkThread()
        itemRepository.loadItems()
    }

    /**
     * A refused wizard does nothing. Otherwise, either landscapes are migrated first, with
     * onStorageReady following from the migration's changedSignal, or the reload starts at once.
     */
    fun onStorageWizardFinish(granted: Boolean) {
        Logger.log("LandscapeOrganizerViewModel", "onStorageWizardFinish: granted=$granted")
        if (!granted) {
            return
        }
        if (MoveLandscapesToPermittedStorageTask.isMigrationNeeded(permissionApi.hasPermission(PermissionType.STORAGE))) {
            migrationController.migrateToStorage()
            return
        }
        onStorageReady()
    }

    /**
     * Result code 14 carries the chosen surprise id.
     */
    fun onSurpriseSelected(surpriseId: String) {
        val result = LandscapeOrganizerResult()
        result.resultCode = 14
        result.surpriseId = surpriseId
        _resultState.value = result
    }

    fun onSwipeRefresh() {
        itemRepository.reloadCategory("author")
    }

    fun onActionModeMenuItemClick(id: Int) {
        actionModeController.onActionMenuItemClick(id)
    }

    /**
     * Turns thumbnails on for every category still without them and redraws each of those
     * categories. The list must already be loaded, or checkNotNull throws.
     */
    fun onThumbnailLoadingFinished() {
        thumbnailsLoaded = true
        val categories = checkNotNull(itemRepository.categoriesEvent.value)
        Logger.log("LandscapeOrganizerViewModel", "onThumbnailLoadingFinished: updating ${categories.size} categories")
        for (category in categories) {
            if (!category.showThumbnails) {
                category.showThumbnails = true
                _categoriesState.value = CategoryOptions(category.id)
            }
        }
    }

    /**
     * Launching the edit screen (code 6) ends action mode.
     */
    fun onActivityLaunched(state: ActivityRequest) {
        if (state.code == 6) {
            actionModeController.finishActionMode()
        }
    }

    /**
     * Code 3 forwards a selected photo and code 4 a browsed file, both only with flag 10. Code 6
     * cancels action mode. 11 and 12 set the storage folder, and 12 is also forwarded to the
     * import as code 1. 13 requires the stored folder and is forwarded as code 2.
     */
    fun onActivityResult(result: ActivityRequest) {
        when (result.code) {
            3 -> {
                if (result.flags != 10) {
                    return
                }
                val uri = result.label ?: return
                Logger.log("LandscapeOrganizerViewModel", "onPhotoSelected uri=$uri, type=${result.hint}")
                photoController.onPhotoSelected(uri)
            }
            4 -> if (result.flags == 10) {
                val uri = result.label ?: return
                Logger.log("LandscapeOrganizerViewModel", "onBrowseFileResult: uri=$uri, type=${result.hint}")
                onBrowseFileSelected(uri)
            }
            6 -> actionModeController.cancelActionMode()
            11 -> onStorageFolderSelected(result.flags, result.label)
            12 -> {
                onStorageFolderSelected(result.flags, result.label)
                importController.onActivityResult(result.copyWithCode(1))
            }
            13 -> {
                checkNotNull(GeneralOptions.storageYoWindowFolder) { "Storage uri is null" }
                importController.onActivityResult(result.copyWithCode(2))
            }
        }
    }

    fun onUserInteraction() {
        pendingReload = true
    }

    fun onAddLandscapeClick() {
        showCreateLandscapeMenu()
    }

    fun onViewCreated(arguments: Bundle2, savedState: Bundle2?) {
        Logger.log("LandscapeOrganizerViewModel", "onViewCreated: isPortrait=${isPortrait()}")
        val count = attachedViewCount + 1
        attachedViewCount = count
        // A second attached view fails here in debug builds. Other builds report it below and
        // carry on.
        check(count == 1 || !BuildConfig.isDebug)
        if (count > 1) {
            CrashReporter.report(IllegalStateException("More than one view attached to the model"))
        }
        titleState.value = Localizer.get("Landscape")
        val params = LandscapeOrganizerParams.fromArgs(arguments)
        if (savedState != null) {
            photoController.onRestoreInstanceState(savedState)
            importController.onRestoreInstanceState(savedState)
            isCommentOpened = savedState.getBooleanOr("comment_opened", false)
        }
        // A binding of 1 means the location has no own landscape or uses #global. It becomes 0
        // otherwise.
        landscapeBinding = 1
        val landscapeId = params.locationInfo.findLandscapeId()
        if (landscapeId != null && "#global" != landscapeId) {
            landscapeBinding = 0
        }
        // premiumState is the inverse of selection mode.
        premiumState.value = !params.landscapeSelectionMode
        updateParams(arguments)
        // While action mode is active, the progress view is shown.
        actionModeController.actionModeActive.add { value ->
            _progressState.value = Options2(checkNotNull(value))
        }
        // Shared by action mode and repository item changes. When the header item finishes an
        // update, the header falls back to the native village item, or to the updated item if that
        // is missing. While the header item is loading, the header takes the update. Every update
        // is forwarded to itemUpdateSignal.
        val itemUpdateListener = asListener { update: LandscapeListItem? ->
            checkNotNull(update)
            var newCurrentItem: LandscapeViewItem? = null
            if (update.done && update.value.landscapeId == currentLandscape.value.item?.landscapeId) {
                // The current landscape was removed, fall back to the village landscape
                newCurrentItem = itemRepository.getCategory("native")?.items?.firstOrNull { it.landscapeId == "com.yowindow.village" }
                    ?: update.value
            } else if (update.loading && update.value.landscapeId == currentLandscape.value.item?.landscapeId) {
                newCurrentItem = update.value
            }
            if (newCurrentItem != null) {
                updateCurrentItem(newCurrentItem)
            }
            itemUpdateSignal.dispatch(update)
        }
        actionModeController.itemChanges.addListener(itemUpdateListener)
        itemRepository.itemChangedEvent.addListener(itemUpdateListener)
        // A reply-to-comment card opens only if the restored state did not record it as opened.
        if (!isCommentOpened) {
            val cardRequest = params.replyToComment
            if (cardRequest != null) {
                openLandscapeCardForRequest(cardRequest)
            }
        }
        showCurrentLandscape()
        locationManager.onChange.add(locationObserver)
    }

    /**
     * A visible hint is hidden first and consumes the press. Otherwise the screen finishes with
     * code 11 and no selection.
     */
    fun onBackPressed(): Boolean {
        val state = _discoveryState.value
        if (state != null && state.isVisible) {
            state.isVisible = false
            _discoveryState.value = state
            return true
        }
        finishWithResult(null, 11)
        return true
    }

    /**
     * Lowers the view count, stops listening to location changes and hides a visible hint, so the
     * next view starts without it.
     */
    fun onViewDestroyed() {
        Logger.log("LandscapeOrganizerViewModel", "onViewDestroyed")
        attachedViewCount--
        locationManager.onChange.remove(locationObserver)
        val state = discoveryState.value
        if (state != null && state.isVisible) {
            _discoveryState.value = DiscoveryState(false)
        }
    }

    /**
     * checkDiscovery decides whether the hint appears once the view is ready.
     */
    fun onViewReady() {
        checkDiscovery()
    }

    /**
     * Forwards each dispose timer tick to onDisposeTimeTick.
     */
    private inner class DisposeTimerListener : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            onDisposeTimeTick()
        }
    }

    /**
     * A chosen landscape and its category. isUnlocked and isNew decide whether updateSelectedItem
     * treats the selection as a change.
     */
    internal class SelectedLandscape(val landscapeId: String, val categoryId: String, val title: String?) {
        var isUnlocked = false
        var isNew = false

        companion object {
            fun fromViewItem(viewItem: LandscapeViewItem): SelectedLandscape {
                val selection = SelectedLandscape(viewItem.landscapeId, viewItem.category, viewItem.title)
                selection.isNew = viewItem.isNew
                return selection
            }
        }
    }
}
