/*
 * Manages the eraser editing flow around one mutable PhotoData. It loads the photo, runs server
 * sky inference and attaches the resulting mask, and derives temporary landscapes when the user
 * moves to sky editing or the eraser choice. It saves through a task group. Navigation goes either
 * through screenEvent, set by the show methods and moveToNextScreen, or through the onNavigate,
 * onBack and onSkip callbacks that the screen installs. Each running task lives in a nullable
 * field that backs isSaving, isPhotoLoading and isServerSkyRunning, so every finish handler must
 * clear its own field.
 */
package eraser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModel
import common.ErrorMessage
import app.core.AnalyticsFacade
import app.core.CrashReporter
import loading.PhotoLoadTask
import app.debug2.Localizer
import app.prompt.Log2
import hg.PhotoData
import rs.lib.mp.RsError
import rs.lib.mp.event.Event2
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import app.landscape3.SaveLandscapeTask
import app.services.AppServices
import app.skyinference.SkyInferenceLogger
import app.skyinference.ObroRioInferenceTask
import obrorio.DisposeObroRioTask
import app.io.ContentUriImageSource
import app.io.StreamSource
import app.io.ZipContentImageSource
import app.prompt.SystemContext
import task.TaskParams
import app.util.GeoUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.lib.mp.model.options.GeneralSettings

/**
 * ViewModel for the landscape editor eraser feature.
 * Owns the shared [PhotoData] and manages screen navigation state.
 */
class EraserViewModel : ViewModel() {
    /** The shared PhotoData instance that flows through all stages. */
    var photoData: PhotoData? = null

    /** Event for navigating to a different screen. */
    val screenEvent = ObservableValue<EraserScreen?>(null)

    /** Callback invoked on back navigation. */
    var onBack: (() -> Unit)? = null

    /** Callback invoked on skip. */
    var onSkip: (() -> Unit)? = null

    /** Callback invoked when an error message should be shown. */
    var onError: ((ErrorMessage) -> Unit)? = null

    /** Callback invoked when saving completes. [success] indicates whether the save succeeded. */
    var onSaveResult: ((Boolean) -> Unit)? = null

    /**
     * Read only by the name-found handler, where a true param_remove_source makes the save
     * overwrite; a missing key counts as false.
     */
    var params = Bundle()

    /**
     * Non-null only while a load started by startPhotoLoad is in flight; its finish handler or
     * onScreenLeave sets it back to null.
     */
    private var photoLoadTask: PhotoLoadTask? = null
    /**
     * Stays non-null until the group finishes, which blocks a second save and keeps onCleared from
     * recycling the photo data.
     */
    private var saveTask: TaskGroup? = null

    /** True while the landscape holds an edit that is not saved yet; a successful save clears it. */
    var isDirty = false

    /** True while the save task is running. */
    val isSaving: Boolean get() = saveTask != null

    /** True while the photo load task is running. */
    val isPhotoLoading: Boolean get() = photoLoadTask != null

    /** Event fired when the saving state changes. Value is true when saving starts, false when it ends. */
    val savingEvent = ObservableValue<Boolean>(false)

    /**
     * Cleared by the task's finish handler or by cancelServerSkyInference, so
     * requestServerSkyInference can hand back a task that is still running.
     */
    private var serverSkyTask: ObroRioInferenceTask? = null

    /** True while server-side sky inference is running. */
    val isServerSkyRunning: Boolean get() = serverSkyTask?.isFinished() == false

    /** Callback invoked when the landscape storage is not ready for saving. */
    var onSkyUnavailable: (() -> Unit)? = null

    /** Callback invoked to navigate to another screen. */
    var onNavigate: ((EraserScreen) -> Unit)? = null

    /** The last error from server-side sky inference. */
    private var lastServerSkyError: RsError? = null

    /**
     * Listeners and callbacks are dropped first so no task finishing later calls into a cleared
     * model.
     */
    override fun onCleared() {
        screenEvent.removeAll()
        onBack = null
        onSkip = null
        onError = null
        onSkyUnavailable = null
        onSaveResult = null
        savingEvent.removeAll()
        val current = photoData
        // The current photo data is kept while a save is running, or when it has a mask and was
        // marked shared in onSaveInstanceState; otherwise its bitmaps are freed here.
        if (current != null && !isSaving && (current.mask == null || !current.shared)) {
            current.recycle()
        }
        // Also frees the photo data set aside by rememberPhotoData.
        previousPhotoData?.recycle()
        onPhotoLoaded = null
        cancelServerSkyInference()
    }

    /** Callback invoked when photo loading completes. */
    var onPhotoLoaded: ((PhotoData?) -> Unit)? = null

    /** Starts the photo load task; throws if one is already running. */
    fun startPhotoLoad(maxSize: Int, allowImport: Boolean) {
        // photoData must already be set, or checkNotNull throws right after this check.
        if (photoLoadTask != null) {
            throw IllegalStateException("Task already running")
        }
        val task = PhotoLoadTask(checkNotNull(photoData) { "Required value was null." }, maxSize, allowImport)
        photoLoadTask = task
        // onPhotoLoaded runs before photoLoadTask is reset, so inside that callback isPhotoLoading
        // still reads true.
        task.onFinishSignal.add { _: Event2 ->
            Log2.log("EraserViewModel", "onLoadFinished: %s", task.getResult())
            onPhotoLoaded?.invoke(task.getResult())
            photoLoadTask = null
        }
        task.start()
    }

    /**
     * Only the plain inference request writes this, when its task ends without mask bytes; the
     * params variant never changes it.
     */
    fun getLastError(): RsError? = lastServerSkyError

    fun showOutline() {
        screenEvent.value = EraserScreen.OUTLINE
    }

    fun showCrop() {
        screenEvent.value = EraserScreen.CROP
    }

    fun showRotate() {
        screenEvent.value = EraserScreen.ROTATE
        // Entering the rotate screen starts inference early, so the mask may be ready before sky
        // editing; leaving ROTATE cancels it in onScreenLeave.
        requestServerSkyInference()
    }

    fun cancelServerSkyInference() {
        val task = serverSkyTask ?: return
        // Listeners go before cancel so the cancelled task cannot reach its finish handler and
        // apply a mask.
        task.onFinishSignal.removeAll()
        serverSkyTask = null
        task.cancel()
        // If the server already holds a job for this task, its results are disposed too.
        task.getServerTaskStatus()?.let { sendDisposeInferenceRequest(it.taskParams) }
    }

    fun requestServerSkyInference(): ObroRioInferenceTask {
        Log2.log("EraserViewModel", "requestServerSkyInference")
        GeoUtils.flushWorker()
        val existing = serverSkyTask
        // A running task is returned as is, so repeated calls start at most one inference.
        if (existing != null) return existing
        val photoData = checkNotNull(photoData) { "Required value was null." }
        val ctx: Context = SystemContext.getInstance().context
        val source: StreamSource
        val sourcePhotoUri: Uri? = photoData.getSourcePhotoUri()
        val sourcePhoto: PhotoData? = photoData.sourcePhoto
        // The image comes from the source content URI when there is one; otherwise it is the
        // photo.jpg entry of the source landscape, whose id is parsed as a URI.
        if (sourcePhotoUri != null) {
            source = ContentUriImageSource(ctx, sourcePhotoUri)
        } else if (sourcePhoto != null) {
            val id = checkNotNull(sourcePhoto.landscapeInfo) { "Required value was null." }.id
            source = ZipContentImageSource(ctx, Uri.parse(id), "photo.jpg")
        } else {
            throw Error("NOT implemented")
        }
        val task = ObroRioInferenceTask(source)
        serverSkyTask = task
        task.onFinishSignal.add { _: Event2 ->
            serverSkyTask = null
            // No mask bytes counts as failure and the task's error is kept for getLastError.
            val success = task.getMaskBytes() != null
            if (!success) {
                lastServerSkyError = task.error
            } else {
                onMaskReceived(task)
            }
        }
        task.start()
        return task
    }

    fun requestServerSkyInferenceWithParams(params: TaskParams): ObroRioInferenceTask {
        Log2.info("EraserViewModel", "requestServerSkyInferenceWithParams")
        GeoUtils.flushWorker()
        // Unlike the plain request, a running task makes this throw IllegalStateException rather
        // than being reused.
        check(serverSkyTask == null)
        val task = ObroRioInferenceTask(params)
        serverSkyTask = task
        task.onFinishSignal.add { _: Event2 ->
            serverSkyTask = null
            // Failures are ignored here and lastServerSkyError is left as it was.
            val success = task.getMaskBytes() != null
            if (success) {
                onMaskReceived(task)
            }
        }
        task.start()
        return task
    }

    private fun onMaskReceived(task: ObroRioInferenceTask) {
        Log2.log("EraserViewModel", "onMaskReceived: success=" + (task.getMaskBytes() != null))
        val data = task.getMaskBytes() ?: return
        // decodeByteArray gives null for bytes it cannot decode; that case is logged and returns
        // before the server job is disposed.
        val serverMask: Bitmap? = BitmapFactory.decodeByteArray(data, 0, data.size)
        if (serverMask == null) {
            Log2.log("EraserViewModel", "onMaskReceived: error decoding mask")
            SkyInferenceLogger.logError("maskDecode")
            return
        }
        AnalyticsFacade.logEvent("server_sky_inference_success", null)
        val photoData = photoData ?: return
        // With no photo bitmap yet, the mask is applied only after a running load succeeds; if no
        // load is running, the mask is dropped and an error is reported.
        if (photoData.photo == null) {
            val loadTask = photoLoadTask
            if (loadTask != null) {
                Log2.log("EraserViewModel", "onMaskReceived: waiting for photo load task")
                loadTask.onFinishSignal.add { _: Event2 ->
                    if (loadTask.isSuccess) {
                        applyServerObroRio(photoData, serverMask)
                    }
                }
            }
            if (photoLoadTask == null) {
                CrashReporter.ErrorReporter.reportError(IllegalStateException("Photo NOT loaded"))
            }
        } else {
            applyServerObroRio(photoData, serverMask)
        }
        // Server results are disposed once the mask is handed on, even while it still waits for
        // the photo load.
        task.getServerTaskStatus()?.taskParams?.let { sendDisposeInferenceRequest(it) }
    }

    fun sendDisposeInferenceRequest(params: TaskParams) {
        Log2.log("EraserViewModel", "sendDisposeInferenceTaskResultsRequest: " + params)
        DisposeObroRioTask(params).start()
    }

    fun saveLandscape() {
        Log2.log("EraserViewModel", "saveLandscape")
        if (saveTask != null) {
            throw IllegalStateException("Save task already running")
        }
        // When storage lacks its folder, ensureSkyReady forgets it and the save stops before
        // savingEvent changes.
        if (!ensureSkyReady()) {
            onSkyUnavailable?.invoke()
            return
        }
        val photoData = checkNotNull(photoData) { "Required value was null." }
        savingEvent.value = true
        val group = TaskGroup()
        // With no source PhotoData but hasSource true, a name is found first and its handler adds
        // the save to this same group; otherwise the save runs with a null name.
        if (photoData.sourcePhoto == null && photoData.hasSource()) {
            val nameTask = FindLandscapeNameTask()
            nameTask.onFinishSignal.add(onNameFound)
            group.add(nameTask, false, "successive")
        } else {
            group.add(SaveLandscapeTask(photoData, null))
        }
        // Set before start so the name handler, which requires saveTask, finds the group.
        saveTask = group
        group.onFinishSignal.add { _: Event2 ->
            Log2.log("EraserViewModel", "saveLandscape: success=" + group.isSuccess())
            saveTask = null
            savingEvent.value = false
            if (group.isSuccess()) {
                isDirty = false
            } else {
                onError?.invoke(ErrorMessage(Localizer.translate("Error"), true))
            }
            // On failure this runs after onError; on success it runs after isDirty is cleared.
            onSaveResult?.invoke(group.isSuccess())
        }
        group.start()
    }

    /**
     * Does nothing without photo data; with no landscapeInfo it throws.
     */
    fun openSkyEditor() {
        Log2.log("EraserViewModel", "onNavigateToEdit")
        val photoData = photoData ?: return
        val info: LandscapeInfo = checkNotNull(photoData.landscapeInfo) { "Required value was null." }
        val skyWasAutoMasked = info.defaultView.manifest.wasSkyAutoMasked
        // For an auto-masked sky, editing moves to a new derived PhotoData that shares the photo,
        // mask bytes and sizes. It gets fresh views that want sky, keeping only each view's
        // horizon level and the orientation info stored under 1 and 2.
        if (skyWasAutoMasked) {
            // Only the mask bitmap is released; the mask bytes are still copied below.
            photoData.recycleMask()
            val derived = createDerivedLandscape(photoData)
            // The derived data holds the old one as its source, so revertToParent can switch back.
            this.photoData = derived
            derived.photo = photoData.photo
            derived.maskBytes = photoData.maskBytes
            derived.sampleSize = photoData.sampleSize
            derived.orientation = photoData.orientation
            derived.targetSize = photoData.targetSize
            val oldManifest = info.manifest
            val newInfo = checkNotNull(derived.landscapeInfo) { "Required value was null." }
            // Views are rebuilt on a copy of the derived manifest, which is then assigned back at
            // the end.
            val newManifest = newInfo.manifest.copy()
            newManifest.views.clear()
            for (oldView in oldManifest.views) {
                val newView = LandscapeViewManifest(newManifest)
                newView.wantSky = true
                newView.horizonLevel = oldView.horizonLevel
                newManifest.views.add(newView)
            }
            for (orientation in arrayOf(1, 2)) {
                val oldOrientation = info.manifest.getOrientationInfo(orientation) ?: continue
                newManifest.setOrientationInfo(orientation, oldOrientation)
            }
            newInfo.manifest = newManifest
        }
        onNavigate?.invoke(EraserScreen.SKY_EDITOR)
    }

    fun openWelcome() {
        Log2.log("EraserViewModel", "onNavigateToWelcome")
        val photoData = photoData
        val info = photoData?.landscapeInfo ?: return
        // A default view that wants sky makes this throw, and nothing is navigated.
        if (info.defaultView.manifest.wantSky) {
            throw IllegalStateException("Check failed.")
        }
        // The current photo data is set aside and replaced by a derived one before ERASER_CHOICE
        // is shown.
        rememberPhotoData()
        onNavigate?.invoke(EraserScreen.ERASER_CHOICE)
    }

    /**
     * Leaving any screen cancels a running photo load without calling onPhotoLoaded; only leaving
     * ROTATE cancels inference.
     */
    fun onScreenLeave(screen: EraserScreen) {
        if (screen == EraserScreen.ROTATE) {
            cancelServerSkyInference()
        }
        photoLoadTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            photoLoadTask = null
        }
    }

    fun onSaveInstanceState(outState: Bundle, shared: Boolean) {
        Log2.log("EraserViewModel", "onSaveInstanceState: requiresBackup=%b", shared)
        // Marking it shared makes onCleared keep a masked photo data, since it is also parceled
        // into the state.
        photoData?.let { if (shared) it.shared = true }
        outState.putParcelable("extra_photo_data", photoData)
        outState.putBoolean("extra_is_saving", isSaving)
    }

    /** When the save task finishes, recycles the photo data and clears the task. */
    fun detachSaveTask() {
        // Does nothing when no save is running.
        saveTask?.onFinishSignal?.add { _: Event2 ->
            photoData?.recycle()
            saveTask = null
        }
    }

    fun update() {}

    /**
     * Set only by rememberPhotoData and recycled in onCleared; a second rememberPhotoData call
     * replaces it without recycling.
     */
    private var previousPhotoData: PhotoData? = null

    private fun rememberPhotoData() {
        val old = photoData ?: return
        previousPhotoData = old
        photoData = createDerivedLandscape(old)
    }

    /** Recycles the current photo data and switches back to its source. */
    fun revertToParent() {
        val current = photoData ?: return
        // Without a source, nothing changes.
        val parent = current.sourcePhoto ?: return
        // Detached first, as recycle would recycle the source photo's bitmaps too.
        current.sourcePhoto = null
        current.recycle()
        photoData = parent
    }

    /**
     * Always reports the press as handled, even when onBack is not set.
     */
    fun handleBackPressed(): Boolean {
        onBack?.invoke()
        return true
    }

    fun onForwardClick(screen: EraserScreen) {
        Log2.log("EraserViewModel", "onForwardClick: " + screen)
        moveToNextScreen(screen)
    }

    fun onBackClick() {
        onBack?.invoke()
    }

    fun onSkipClick() {
        onSkip?.invoke()
    }

    fun onCloseClick() {
        onBack?.invoke()
    }

    /**
     * Returns false only when services are ready and storage lacks its folder; before services are
     * ready, saving goes ahead.
     */
    private fun ensureSkyReady(): Boolean {
        if (AppServices.ready) {
            val storage = AppServices.landscapeStorage
            if (!storage.hasYoWindowDir()) {
                storage.forgetStorageFolder()
                return false
            }
        }
        return true
    }

    /**
     * For example, forward from ROTATE shows ERASER_CHOICE; CROP, or any screen not listed,
     * throws.
     */
    private fun moveToNextScreen(from: EraserScreen) {
        val next = when (from) {
            EraserScreen.ROTATE -> EraserScreen.ERASER_CHOICE
            EraserScreen.ERASER_CHOICE -> EraserScreen.SKY_EDITOR
            EraserScreen.SKY_EDITOR -> EraserScreen.HORIZON_LEVEL
            EraserScreen.HORIZON_LEVEL -> EraserScreen.CROP
            EraserScreen.OUTLINE -> EraserScreen.HORIZON_LEVEL
            else -> throw IllegalArgumentException("No next screen for $from")
        }
        screenEvent.value = next
    }

    companion object {
        /**
         * Tints the server mask with one fixed colour through SRC_IN, which keeps the mask's
         * alpha. It then scales the mask to the photo, installs it and marks the default view as
         * auto-masked and wanting sky, the flag openSkyEditor checks. The photo bitmap must be
         * loaded, and the passed bitmap is recycled.
         */
        fun applyServerObroRio(photoData: PhotoData, serverMask: Bitmap) {
            // Tint the mask, then scale it to the photo's size
            val tempMutable = serverMask.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(tempMutable)
            val paint = Paint()
            val cf = android.graphics.PorterDuffColorFilter(-2359296, android.graphics.PorterDuff.Mode.SRC_IN)
            paint.colorFilter = cf
            canvas.drawBitmap(serverMask, Matrix(), paint)
            serverMask.recycle()
            val photo = checkNotNull(photoData.photo) { "Required value was null." }
            // Filtering is off, so a 512x512 mask on a 4000x3000 photo is stretched to 4000x3000
            // by plain pixel repetition.
            val finalMask = Bitmap.createScaledBitmap(tempMutable, photo.width, photo.height, false)
            tempMutable.recycle()
            photoData.recycleMask()
            Log2.log("EraserViewModel", "applyServerObroRio: mask scaled to ${finalMask.width}x${finalMask.height}")
            photoData.mask = finalMask
            val ewLi = checkNotNull(photoData.landscapeInfo) { "Required value was null." }
            // The manifest is copied, changed and assigned back rather than edited in place.
            val manifest = ewLi.manifest.copy()
            val view = manifest.defaultView
            view.wasSkyAutoMasked = true
            view.wantSky = true
            ewLi.manifest = manifest
        }

        /**
         * The derived landscape gets the id #temp, type picture and only the source's name. Its
         * source is the passed PhotoData, which revertToParent returns to.
         */
        fun createDerivedLandscape(sourceLandscape: PhotoData): PhotoData {
            val derivedInfo = LandscapeInfo("#temp")
            val manifest = LandscapeManifest()
            manifest.type = "picture"
            val oldInfo = checkNotNull(sourceLandscape.landscapeInfo) { "Required value was null." }
            manifest.name = oldInfo.manifest.name
            derivedInfo.manifest = manifest
            return PhotoData(derivedInfo, sourceLandscape)
        }
    }

    /**
     * A null name adds no save to the group.
     */
    private val onNameFound = { e: Event2 ->
        e as TaskEvent
        val task = e.getTask() as FindLandscapeNameTask
        Log2.log("EraserViewModel", "onFindLandscapeNameFinish: name=${task.getResult()}")
        val name = task.getResult()
        if (name != null) {
            // The counter is read now but stored only once the save succeeds.
            val counter = task.counter
            // Expects the save group from saveLandscape to still be running.
            checkNotNull(saveTask) { "Required value was null." }
            val photoData = checkNotNull(photoData) { "Required value was null." }
            val landscapeInfo: LandscapeInfo = checkNotNull(photoData.landscapeInfo) { "Required value was null." }
            val manifest = landscapeInfo.manifest.copy()
            manifest.name = name
            landscapeInfo.manifest = manifest
            val task = SaveLandscapeTask(photoData, name)
            task.setOverwrite(params.getBoolean("param_remove_source", false))
            // The counter is only stored after a successful save
            task.onFinishSignal.add { _: Event2 ->
                if (task.isSuccess) {
                    // For example, saving as p8 stores 8, so the next search starts at p9.
                    GeneralSettings.setSavedAuthorLandscapeCounter(counter)
                }
            }
            saveTask?.add(task, false, "successive")
        }
    }
}
