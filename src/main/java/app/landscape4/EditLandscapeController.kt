/*
 * Turns landscape editing requests into navigation events. Each editor click dispatches code 4
 * with the landscape id as uri and an EraserScreen id in the bundle, while camera, gallery and
 * photo-open requests use codes 1, 2 and 3. Eraser results come back through onEraserResult and
 * applyEraserResult, which remove stale thumbnails and report through renamedLandscapeId or
 * resultEvents. setOrganizerParams must run first, because it sets the pending landscape and the
 * discovery flag read on the photo paths. editedLandscapeId and the discovery hint are kept across
 * recreation by the save and restore methods.
 */
package app.landscape4

import common.ErrorMessage
import common.IntentData
import app.core.AnalyticsFacade
import app.core.BuildConfig
import app.core.Logger
import app.permission.PermissionDialogState
import eraser.EraserScreen
import eraser.LandscapeResult
import app.landscape.organizer.LandscapeOrganizerParams
import app.debug2.Localizer
import app.media.ThumbnailRemover
import organizer.LandscapeEditResult
import app.organizer.LandscapeViewItem
import app.activity2.PermissionResultCallback
import app.activity2.PermissionChecker
import app.activity2.PermissionType
import rs.lib.mp.event.Signal
import app.services.AppServices
import app.util.Bundle2
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

class EditLandscapeController {
    @JvmField
    var photoBrowseSignal = Signal<Any?>()
    @JvmField
    var renamedLandscapeId = Signal<String>()
    @JvmField
    var navigationRequests = Signal<IntentData>()
    val lifecycleEvents = Signal<ErrorMessage>()
    val permissionRequests = Signal<PermissionDialogState?>()

    private val landscapeResult = Signal<LandscapeEditResult>()

    private lateinit var organizerParams: LandscapeOrganizerParams

    val resultEvents: Signal<LandscapeEditResult>
        get() = landscapeResult
    val permissionManager: PermissionChecker
        get() = AppServices.permissionChecker
    /**
     * Id last sent to the eraser. A successful result uses it to find the old landscape whose
     * thumbnail is removed.
     */
    private var editedLandscapeId: String? = null
    var isShowDiscoveryHint = false
        private set

    /**
     * Landscape from the organizer params that opens straight in the sky editor. While it is set,
     * onEraserResult acts only on results for this id.
     */
    private var pendingEditLandscapeId: String? = null

    private fun showPermissionDialog() {
        Logger.log(TAG, "showPermissionDialog")
        val state = createPermissionRequest()
        permissionRequests.dispatch(state)
    }

    private fun openGallery() {
        navigationRequests.dispatch(IntentData().apply { code = 2 })
    }

    /**
     * Does nothing when no pending id is set.
     */
    private fun openPendingLandscape() {
        val landscapeId = pendingEditLandscapeId ?: return
        openEraserActivity(landscapeId, EraserScreen.SKY_EDITOR)
    }

    /**
     * The id is recorded before dispatching, so onEraserResult can later look up the landscape
     * that was edited.
     */
    private fun openEraserActivity(selectedId: String, selectedScreen: EraserScreen) {
        Logger.log(TAG, "openEraserActivity: ${selectedScreen.id}, landscape=$selectedId")
        editedLandscapeId = selectedId
        navigationRequests.dispatch(IntentData().apply {
            code = 4
            uri = selectedId
            bundle = Bundle2().apply { putString("EXTRA_SCREEN", selectedScreen.id) }
        })
    }

    /**
     * Must be called before onCameraPhotoTaken, onPhotoSelected or openValdeRo. They read the
     * lateinit organizerParams, which throws if unset.
     */
    fun setOrganizerParams(params: LandscapeOrganizerParams) {
        organizerParams = params
        isShowDiscoveryHint = params.galleryAndCameraDiscovery
        pendingEditLandscapeId = params.selectedLandscapeId
    }

    /**
     * The callback opens the gallery and dispatches photoBrowseSignal only when grantResults is
     * non-empty and storage permission is now held. requestCode 1 marks this request.
     */
    fun createPermissionRequest(): PermissionDialogState {
        val request = PermissionDialogState(arrayOf(PermissionType.STORAGE))
        request.callback = object : PermissionResultCallback() {
            override fun onResult(grantResults: IntArray) {
                if (grantResults.isEmpty()) {
                    return
                }
                if (!this@EditLandscapeController.permissionManager.hasPermission(PermissionType.STORAGE)) {
                    return
                }
                this@EditLandscapeController.openGallery()
                photoBrowseSignal.dispatch(null)
            }
        }
        request.requestCode = 1
        request.rationale = Localizer.translate("A permission required to open files")
        return request
    }

    fun dispose() {
        renamedLandscapeId.removeAll()
        navigationRequests.removeAll()
        landscapeResult.removeAll()
        lifecycleEvents.removeAll()
        permissionRequests.removeAll()
        photoBrowseSignal.removeAll()
    }

    fun onOutlineClick(landscapeItem: LandscapeViewItem) {
        openEraserActivity(landscapeItem.landscapeId, EraserScreen.OUTLINE)
    }

    fun onBrowseForPhoto() {
        Logger.log(TAG, "onBrowseForPhoto")
        if (AppServices.ready || permissionManager.hasPermission(PermissionType.STORAGE)) {
            openGallery()
        } else {
            showPermissionDialog()
        }
    }

    /**
     * A camera photo is opened with removeSourcePhoto set. Once a photo has gone to the eraser,
     * the discovery hint is cleared.
     */
    fun onCameraPhotoTaken(photoFileUri: String) {
        if (organizerParams.galleryAndCameraDiscovery) {
            AnalyticsFacade.logEvent("lo_discovery_camera_result", null)
        }
        openValdeRo(photoFileUri, removeSourcePhoto = true, isCameraPhoto = true)
        isShowDiscoveryHint = false
    }

    fun onCropClick(landscapeViewItem: LandscapeViewItem) {
        openEraserActivity(landscapeViewItem.landscapeId, EraserScreen.CROP)
    }

    fun onPendingEditorRequested() {
        openPendingLandscape()
    }

    fun onSkyEditorClick(viewItem: LandscapeViewItem) {
        val id = viewItem.landscapeId
        // Clicking the pending landscape takes the same path as onPendingEditorRequested.
        if (id == pendingEditLandscapeId) {
            openPendingLandscape()
        } else {
            openEraserActivity(id, EraserScreen.SKY_EDITOR)
        }
    }

    /**
     * With a pending id, only a result for that same id is applied, and results for other ids are
     * dropped. Without a pending id, a successful result removes the thumbnail of the landscape
     * sent to the eraser and dispatches the returned id, which differs when the landscape was
     * renamed. Failed results and results with no id are ignored.
     */
    fun onEraserResult(eraserResult: LandscapeResult) {
        val newId = eraserResult.landscapeId ?: return
        val pendingId = pendingEditLandscapeId
        if (pendingId != null) {
            if (pendingId == newId) {
                applyEraserResult(eraserResult)
            }
        } else if (eraserResult.success) {
            val id = editedLandscapeId
            if (id != null) {
                if (newId != id) {
                    Logger.log(TAG, "onEditLandscapeResult: renamed to $newId")
                }
                val landscapeInfo = LandscapeInfoCollection.get(id)
                if (landscapeInfo != null) {
                    ThumbnailRemover.deleteLandscapeThumbnail(landscapeInfo)
                }
            }
            renamedLandscapeId.dispatch(newId)
        }
    }

    fun onHorizonLevelClick(landscapeItem: LandscapeViewItem) {
        openEraserActivity(landscapeItem.landscapeId, EraserScreen.HORIZON_LEVEL)
    }

    fun onOpenCamera() {
        Logger.log(TAG, "onOpenCamera")
        navigationRequests.dispatch(IntentData().apply { code = 1 })
    }

    fun onPhotoSelected(uri: String) {
        if (organizerParams.galleryAndCameraDiscovery) {
            AnalyticsFacade.logEvent("lo_discovery_photo_selected", null)
        }
        openValdeRo(uri, removeSourcePhoto = false, isCameraPhoto = false)
        isShowDiscoveryHint = false
    }

    fun onPropertiesClick(landscapeViewItem: LandscapeViewItem) {
        openEraserActivity(landscapeViewItem.landscapeId, EraserScreen.PROPERTIES)
    }

    /**
     * Reads back what onSaveInstanceState wrote. A missing id leaves editedLandscapeId null, and a
     * missing hint flag reads as false.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle2) {
        Logger.log(TAG, "onRestoreInstanceState")
        editedLandscapeId = savedInstanceState.getString("extra_edited_landscape_id")
        isShowDiscoveryHint = savedInstanceState.getBooleanOr("extra_gallery_and_camera_buttons_discovery", false)
    }

    fun onSaveInstanceState(outState: Bundle2) {
        Logger.log(TAG, "onSaveInstanceState")
        // The id key is written only when an id is set.
        editedLandscapeId?.let {
            outState.putString("extra_edited_landscape_id", it)
        }
        outState.putBoolean("extra_gallery_and_camera_buttons_discovery", isShowDiscoveryHint)
    }

    /**
     * Only successful results count. If the returned id "b" is unknown and the pending id "a"
     * differs from it, a's thumbnail is removed. If "b" is known, b's own thumbnail is removed.
     * Either way, a result carrying "b" is dispatched on resultEvents. When neither case holds,
     * debug builds throw and other builds log a severe message.
     */
    fun applyEraserResult(eraserResult: LandscapeResult) {
        if (!eraserResult.success) return
        GeneralOptions.wasPhotoLandscapeMade = true
        AnalyticsFacade.setParameter("photo_landscape_made", "true")

        val newLandscapeId = eraserResult.landscapeId ?: throw IllegalStateException("Required value was null.")
        val pendingLandscapeId = pendingEditLandscapeId

        var landscapeInfo = LandscapeInfoCollection.get(newLandscapeId)
        val shouldDeleteOriginal = landscapeInfo == null && pendingLandscapeId != null && pendingLandscapeId != newLandscapeId

        if (shouldDeleteOriginal || landscapeInfo != null) {
            val loadId = if (shouldDeleteOriginal) pendingLandscapeId else newLandscapeId
            landscapeInfo = LandscapeInfoCollection.get(loadId ?: throw IllegalStateException("Required value was null."))
            if (landscapeInfo != null) {
                ThumbnailRemover.deleteLandscapeThumbnail(landscapeInfo)
            }

            val eraserResult2 = LandscapeEditResult()
            eraserResult2.landscapeId = newLandscapeId
            eraserResult2.extra = null
            landscapeResult.dispatch(eraserResult2)
        } else {
            val msg = "editedLandscapeId=$newLandscapeId"
            if (BuildConfig.isDebug) {
                throw RuntimeException("landscapeInfo null: $msg")
            } else {
                Logger.severe("landscapeInfo null: $msg")
            }
        }
    }

    /**
     * Dispatches code 3 with the photo uri, and the bundle carries the removeSourcePhoto and
     * isCameraPhoto flags. The discovery analytics event is logged only when organizer params
     * enable discovery.
     */
    fun openValdeRo(uri: String, removeSourcePhoto: Boolean, isCameraPhoto: Boolean) {
        Logger.log(TAG, "open sky eraser uri=$uri")
        if (organizerParams.galleryAndCameraDiscovery) {
            AnalyticsFacade.logEvent("lo_discovery_open_photo_in_se", null)
        }
        navigationRequests.dispatch(IntentData().apply {
            code = 3
            bundle = Bundle2().apply {
                putBoolean("param_remove_source", removeSourcePhoto)
                putBoolean("discovery", removeSourcePhoto)
                putBoolean("extra_is_camera_photo", isCameraPhoto)
            }
            this.uri = uri
        })
    }

    companion object {
        private const val TAG = "EditLandscapeController"
    }
}
