/*
 * Hosts a photo preview with a GL-rendered landscape layered over it, in one of four modes:
 * preview, horizon level, crop and blur. setupViews builds the GL view and a task group holding
 * mainTask and bitmapLoadTask. Surface creation leads to setupMoment, which adds the core texture
 * task and completes mainTask, while onPreviewReady completes bitmapLoadTask. When the whole group
 * finishes, onPreloadFinish runs on the GL thread, creates the LandscapeHost and sets stageReady,
 * which gates scrolling and splash hiding. The horizon level moves between preview pixels and
 * manifest pixels by the photo's sampleSize, and onDestroyView sets mainTaskDisposed so late
 * callbacks stop.
 */
package app.valdero.preview

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import app.dispatch.TimedCallbackDispatcher
import androidx.core.view.WindowInsetsCompat
import ui.ViewUtils
import d8.BlurProcessor
import app.graphics.math.SoundManager
import hg.PhotoData
import app.prompt.Log2
import app.debug2.Localizer
import eraser.EraserScreen
import lg.HorizonLevelLoadTask
import app.observable.LandscapeContext
import settings.AppSettings.DeviceType
import app.host2.HostApp
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import app.core.TimeUtils
import app.core.AnalyticsFacade
import app.core.BuildConfig
import ui.ViewAnimator
import app.prompt.SystemContext
import obrorio.ObroRioGlView
import yf.PreviewComposer
import yo.app.R
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.valdero.ui.view.PreviewPhotoView

/**
 * Subclasses supply the onDataApplied and saveLandscape hooks; the HorizonLevelListener lets
 * previewView report thumb drags to onHorizonLevelChanged.
 */
abstract class PreviewFragment protected constructor(tag: String) : ValdeRoBaseFragment(tag),
    PreviewPhotoView.HorizonLevelListener {

    /**
     * The mode picks layout margins, gestures, title, menu, guide section and what onExit reports;
     * setupViews reads it, so it must be set before the view is created.
     */
    enum class Mode {
        MODE_PREVIEW, MODE_HORIZON_LEVEL, MODE_CROP, MODE_BLUR
    }

    /**
     * Non-null only while a horizon level load runs; loadHorizonLevel requires it to be null, and
     * onDestroyView cancels it.
     */
    private var horizonTask: Task2? = null
    var mode = Mode.MODE_PREVIEW
    var previewBitmap: Bitmap? = null
    /**
     * Scroll position in hours, kept in [0, 24) by onScroll. It starts at -1, so a first scroll of
     * one full step (distanceX -50, horizonStep 50) gives 0.
     */
    private var horizonScale = -1f
    /**
     * Reusable point buffer for mapPoints in computeHorizonY, so no array is allocated on each
     * refresh.
     */
    private val horizonTmp = FloatArray(2)
    /**
     * Filled by getLocationInWindow in updateBottomPosition.
     */
    private val windowLocation = IntArray(2)
    /**
     * Zero means no menu has been chosen yet; onCreateOptionsMenu then falls back to one chosen by
     * mode.
     */
    private var menuRes = 0
    /**
     * Set by handleBack when a photo without a source is closed with preview changes; onExit then
     * reverts to the parent instead of reporting a screen leave.
     */
    private var forwardPending = false
    /**
     * True while loadHorizonLevel fetches a level for a photo that had none; onPreloadFinish
     * leaves the splash up while it is set.
     */
    private var horizonPending = false
    /**
     * Set by acceptEdits; onExit in crop mode uses it to tell an accepted crop from an abandoned
     * one.
     */
    private var cropDone = false
    /**
     * Set in createLandscapeHost once the host is on the stage; updateSkyHorizonIfLoaded only
     * touches the landscape after this.
     */
    private var stageLoaded = false
    /**
     * Set after the first refreshHorizon; scrolls and progress hiding wait for it, and
     * onDestroyView clears it.
     */
    private var stageReady = false

    /**
     * radius is built from the manifest as 1 + maskBlurRadius * 24, so a stored 0.5 becomes 13.
     */
    class BlurParams(var radius: Float, var scale: Float)

    private var blurParams: BlurParams? = null

    /**
     * In blur mode photoData must already be loaded, because hasSource is read through a non-null
     * assertion.
     */
    override fun getTitle(): String {
        return when (mode) {
            Mode.MODE_HORIZON_LEVEL -> {
                Localizer.translate("Horizon Level")
            }
            Mode.MODE_CROP -> {
                Localizer.translate("Pan and Crop")
            }
            Mode.MODE_BLUR -> {
                if (photoData!!.hasSource()) Localizer.translate("Sky edge") else
                    Localizer.translate("Edit Landscape")
            }
            else -> Localizer.translate("Preview")
        }
    }

    /**
     * Holds mainTask, bitmapLoadTask and later the core texture task; its finish callback starts
     * onPreloadFinish.
     */
    private var loadTaskGroup: TaskGroup? = null
    /**
     * Completed from setupMoment once the moment model exists and the texture task has joined the
     * group.
     */
    private var mainTask: ActionTask? = null

    /**
     * Completed by onPreviewReady the first time a preview bitmap arrives.
     */
    private var bitmapLoadTask: ActionTask? = null

    private lateinit var splashView: View
    /**
     * Cleared in onCreateView and set in onDestroyView; the surface and task-finish callbacks
     * return early when it is true.
     */
    private var mainTaskDisposed = false
    private var container: View? = null
    private var blurProcessor: BlurProcessor? = null
    private var gestureDetector: GestureDetector? = null
    /**
     * Pixels of horizontal swipe per hour: a 1200 px wide bitmap gives 50. In crop mode it comes
     * from the crop container width instead.
     */
    private var horizonStep = 0f
    private lateinit var location: Location

    /**
     * Moment model drives in-stage changes, like day/night time.
     */
    private lateinit var momentModel: MomentModel
    /**
     * Built on the GL thread in createLandscapeHost, which needs momentModel to exist already.
     */
    private lateinit var landscapeContext: LandscapeContext
    protected lateinit var landscapeHost: LandscapeHost
    private var cropController: CropController? = null
    private var cropButton: Button? = null


    /**
     * Called as the last step of onPhotoDataLoaded, after mode-specific setup and the menu
     * refresh.
     */
    protected open fun onDataApplied() {
        // empty by default
    }

    /**
     * Called by handleBack, goForward and acceptEdits when the landscape has been updated.
     */
    protected open fun saveLandscape() {
        // empty by default
    }

    private lateinit var previewView: PreviewPhotoView
    private lateinit var glView: ObroRioGlView

    /**
     * Sizes glView to cover the photo area. With the fragment view 1080 wide and the photo mapping
     * to 800×1000, glView becomes 800×1000 with translationX (1080−800)/2 = 140. When the photo
     * fills the width, glView takes the whole fragment view size and previewView's side margins.
     */
    private fun updatePreviewLayout() {
        if (previewView.width == 0) {
            // ignoring whole stuff while view size (empty layout rect) is undefined
            return
        }

        val photo = previewView.photo ?: return
        // getting the rectangle occupied by photo within the previewView in view pixels
        val rectF: RectF = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
        // Converts the photo's pixel rectangle into previewView coordinates through the view's
        // photo matrix.
        previewView.photoToView.mapRect(rectF)
        val layoutParams = glView.layoutParams
        val view = view ?: return
        val main_content = view.findViewById<ViewGroup>(R.id.main_content)
        main_content.setBackgroundColor(Color.BLACK)

        layoutParams.height = view.height
        layoutParams.width = view.width

        glView.translationY = 0f
        glView.translationX = 0f
        val lp = previewView.layoutParams
        // Copies the horizontal margins so a full-width glView lines up with previewView.
        if (lp is MarginLayoutParams && layoutParams is MarginLayoutParams) {
            layoutParams.leftMargin = lp.leftMargin
            layoutParams.rightMargin = lp.rightMargin
        }
        // A photo narrower than the view is centred horizontally, so glView shrinks to the photo
        // and is shifted by half the leftover width; vertically it stays at the top.
        if (rectF.width() < previewView.width) {
            layoutParams.height = rectF.height().toInt()
            layoutParams.width = rectF.width().toInt()
            glView.translationX = (previewView.width - rectF.width().toInt()) / 2f
            glView.translationY = 0f
        }
        glView.layoutParams = layoutParams
        // A new layout moves the thumb in view coordinates, so the GL horizon, the guide position
        // and the drag limit are all recomputed.
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            updateSkyHorizonIfLoaded()
            updateBottomPosition()
            updateMaxThreshold()
        }
    }

    /**
     * Re-places the guide whenever previewView lays out; onPhotoDataLoaded removes it before
     * adding it, so it is never registered twice.
     */
    private val layoutChangeListener =
        View.OnLayoutChangeListener { _: View?, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int ->

            if (mode == Mode.MODE_HORIZON_LEVEL) {
                updateBottomPosition()
            }
        }

    /**
     * The level reaches the manifest on every move, but it is only persisted when the drag has
     * ended.
     */
    override fun onHorizonLevelChanged(levelRatio: Float, dragDone: Boolean) {
        saveHorizonLevel(dragDone)
        // a drag that has ended is an edit that Done or back saves
        if (dragDone) model.isDirty = true
        updateSkyHorizonIfLoaded()
        updateBottomPosition()
    }

    /**
     * Clearing mainTaskDisposed lets callbacks tied to this new view run even after an earlier
     * view of the fragment was destroyed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val result = inflater.inflate(R.layout.preview_layout, container, false)
        mainTaskDisposed = false
        return result
    }

    /**
     * Returns early when the splash is already hidden, so the hide animation does not run again.
     */
    private fun hideSplash() {
        if (!ViewUtils.isVisible(splashView)) {
            return
        }
        ViewAnimator.hideView(splashView)
    }

    /**
     * The surface listener is attached before glView joins the hierarchy so surface creation is
     * not missed. The group's finish callback is set before the group starts, and the buttons are
     * placed last.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews(view: View) {
        stageLoaded = false
        splashView = view.findViewById(R.id.splash)
        Log2.i(logTag, "init: mode=$mode")
        val context = context?.applicationContext
        val loadTaskGroup = TaskGroup()

        glView = ObroRioGlView(context)
        glView.onSurfaceCreated.addListener(surfaceCreatedListener)

        val main_content = view.findViewById<ViewGroup>(R.id.main_content)

        // Crop mode insets the content by 5 mm on each side; the bottom margin leaves room for the
        // button plus a margin above and below it.
        if (mode == Mode.MODE_CROP) {
            val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5f, view.context.resources.displayMetrics).toInt()
            val lp = main_content.layoutParams as FrameLayout.LayoutParams
            lp.leftMargin = margin
            lp.rightMargin = margin
            lp.topMargin = margin
            lp.bottomMargin = (resources.getDimensionPixelSize(R.dimen.blue_button_heght)
                    + resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2)

            main_content.layoutParams = lp
        }

        main_content.addView(glView)

        val mainTask = ActionTask()
        loadTaskGroup.add(mainTask)
        this.mainTask = mainTask
        container = view.findViewById(R.id.container)
        previewView = view.findViewById(R.id.preview_view)

        // On API 29 and later the window insets are passed to previewView; the original insets are
        // returned if conversion back yields null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            container?.setOnApplyWindowInsetsListener { _: View?, insets: WindowInsets ->
                val composite = WindowInsetsCompat.toWindowInsetsCompat(insets)
                previewView.setInsets(composite)
                composite.toWindowInsets() ?: insets
            }
        }

        val bitmapLoadTask = ActionTask()
        this.bitmapLoadTask = bitmapLoadTask
        bitmapLoadTask.name = "bitmapLoadTask"
        loadTaskGroup.add(bitmapLoadTask)

        // bitmapLoadTask stays open until onPreviewReady completes it; a bitmap supplied before
        // the view existed completes it at once.
        bitmapLoadTask.start()
        if (mode == Mode.MODE_PREVIEW && previewBitmap != null) {
            onPreviewReady(previewBitmap!!)
        }


        // Only preview and blur modes take swipes, which move the landscape through the day.
        if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_BLUR) {
            gestureDetector = GestureDetector(context, gestureListener)
            container?.setOnTouchListener(touchListener)

            // the card sticks to the bottom edge
            val cardView = view.findViewById<ViewGroup>(R.id.card_view)
            val lp = cardView.layoutParams
            if (lp is MarginLayoutParams) {
                lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, 0)
                cardView.layoutParams = lp
            }
        }

        this.loadTaskGroup = loadTaskGroup
        // Fires once every task in the group, including the texture task added later, has
        // finished.
        loadTaskGroup.onFinishCallback = taskFinishListener
        loadTaskGroup.start()
        setupHorizonButtons()
    }

    /**
     * Registered on stage resize in createLandscapeHost so the host's bounds follow the GL surface
     * size.
     */
    private val resizeListener: (e: Any?) -> kotlin.Unit = { _: Any? -> refreshGlBounds() }

    /**
     * Moves preload completion onto the GL renderer's thread, because onPreloadFinish builds stage
     * objects.
     */
    private val taskFinishListener = object : Task2.TaskFinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (mainTaskDisposed) return
            glView.renderer.threadController.execute { onPreloadFinish() }
        }
    }

    /**
     * Crop mode always finishes here. Otherwise a photo without a source, or a view that does not
     * want sky, finishes, and the rest go on to the next screen. It does nothing when no photo
     * data is loaded.
     */
    private fun proceed() {
        val data = photoData ?: return
        if (mode == Mode.MODE_CROP) {
            acceptEdits()
            return
        }
        val info = checkNotNull(data.landscapeInfo)
        val defaultView = info.manifest.defaultView
        if (!data.hasSource() || !defaultView.wantSky) {
            acceptEdits()
        } else {
            goForward()
        }
    }

    /**
     * Skips a stage of zero width, which has not been sized yet, so the host never gets empty
     * bounds.
     */
    private fun refreshGlBounds() {
        val surface = glView.renderer
        val stage: Stage = surface.stage
        val w = stage.width
        if (w != 0) {
            landscapeHost.setBounds(0f, 0f, stage.width.toFloat(), stage.height.toFloat())
        }
    }

    /**
     * Runs once the GL surface exists; moment setup is posted to the task runner rather than done
     * on the surface callback.
     */
    private val surfaceCreatedListener: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            Log2.i(logTag, "onEvent: onSurfaceCreated")
            if (mainTaskDisposed) return

            location = Location(locationManager, "valdeRoPreview")
            SystemContext.getInstance().taskRunner.post { setupMoment() }
        }
    }

    /**
     * Returns false when no detector exists, so the touch goes on to other handlers.
     */
    private val touchListener = View.OnTouchListener { v: View?, event: MotionEvent ->
        if (gestureDetector != null) {
            return@OnTouchListener gestureDetector!!.onTouchEvent(event)
        }
        false
    }

    private val gestureListener: GestureDetector.OnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // Returning true from onDown is what makes the detector deliver the following scroll
        // events.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        // Scrolls before stageReady are consumed but ignored. The wrap (h % 24 + 24) % 24 maps
        // negatives into range, for example -1.5 becomes 22.5.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            if (!stageReady) {
                return true
            }
            hideHint()
            // horizonScale runs over the 24 hours of a day
            horizonScale += -distanceX / horizonStep
            horizonScale = (horizonScale % 24 + 24) % 24
            // The horizon update runs on the landscape's own thread controller, not on the UI
            // thread.
            landscapeHost.getThreadController().execute {
                refreshHorizon()
            }
            return true
        }
    }

    /**
     * When isPhone is true (portrait and DeviceType reports a tablet), the bottom container's
     * button is used; otherwise the blur container's right button is. It needs loaded photo data
     * for the button label.
     */
    fun setupBlurButtons() {
        val isPhone = isPortrait() && DeviceType.isTablet()
        val view = view ?: return
        val blurContainer = view.findViewById<View>(R.id.blur_container)
        val phoneContainer = view.findViewById<View>(R.id.bottom_container)
        val phoneButton = phoneContainer.findViewById<View>(R.id.button)
        var button = blurContainer.findViewById<Button>(R.id.right_button)
        ViewUtils.setVisible(phoneButton, isPhone)
        ViewUtils.setVisible(button, !isPhone)
        if (isPhone) {
            button = phoneButton as Button
        }
        button.text = if (photoData!!.hasSource()) Localizer.translate("Next") else Localizer.doneLabel
        button.setOnClickListener { proceed() }
    }

    /**
     * Only one load may run at a time, since the check throws otherwise. On finish, the manifest
     * level is turned into preview pixels by dividing by sampleSize: 2000 with sampleSize 4 gives
     * 500.
     */
    private fun loadHorizonLevel() {
        Log2.d(logTag, "loadHorizonLevel:")
        check(horizonTask == null)
        showProgressView()
        val data = dataHolder.getPhotoData()
        val task: Task2 = HorizonLevelLoadTask(data)
        task.onFinishSignal.add { e: Event2? ->
            Log2.d(logTag, "onHorizonLevelLoaded:")
            horizonTask = null
            val view = landscapeInfo.manifest.defaultView
            val level = view.horizonLevel
            previewView.setHorizonLevel(level.toFloat() / photoData!!.sampleSize)
            updateSkyHorizonIfLoaded()
            horizonPending = false
            // The progress view and splash are hidden only if the GL preload has also finished;
            // otherwise onPreloadFinish is left to handle them.
            if (stageReady) {
                hideProgress()
                hideSplash()
            }
        }
        horizonTask = task
        task.start()
    }

    /**
     * In horizon-level mode the moment is set to the local sunrise; when the day reports a sunrise
     * of 0, the local day start is used instead.
     */
    private fun setupMoment() {
        val momentModel = MomentModel(location, "Preview moment model")
        this.momentModel = momentModel
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            // the moment is set to the sunrise of the current local day
            val sunRise: Long = momentModel.day.getSunRiseSetTime().sunrise
            val timeZone = momentModel.moment.getTimeZone()
            val dayStart = TimeUtils.getDayStart(TimeUtils.localNow(timeZone))
            val time = if (sunRise == 0L) dayStart else TimeUtils.gmtToLocal(sunRise, timeZone)
            momentModel.moment.setLocalTime(time)
            momentModel.moment.dispatchChanged()
        }
        // The texture task joins the group before mainTask is completed, so the group cannot
        // finish until the textures are loaded.
        val coreRepoTask = (glView.renderer.stage as CoreStage).coreTexturesRepo.repoTask
        loadTaskGroup?.add(coreRepoTask)
        SystemContext.getInstance().taskRunner.post {
            mainTask?.done()
        }
    }

    /**
     * Runs on the GL thread from onPreloadFinish. stageLoaded is set before the first
     * refreshHorizon and stageReady after it, so scrolls only start once the horizon has been
     * applied.
     */
    private fun createLandscapeHost() {
        val stage = checkNotNull(glView.renderer.stage)
        val renderer = glView.renderer
        val context = requireContext()
        val soundPlayer = SoundManager("sound")
        landscapeContext = LandscapeContext(renderer, momentModel, soundPlayer)
        landscapeHost = LandscapeHost(landscapeContext)
        stage.addChild(landscapeHost)
        refreshGlBounds()
        stage.onResize.addListener(resizeListener)
        stageLoaded = true
        if (mode == Mode.MODE_PREVIEW) {
            showSwipeHint()
        }
        refreshHorizon()
        stageReady = true
    }

    /**
     * Posted to the task runner because it is reached from the GL thread, while the hint is a view
     * operation.
     */
    private fun showSwipeHint() {
        SystemContext.getInstance().taskRunner.post {
            showHint(guideGroup(), Localizer.translate("Swipe the screen to see weather changes over time"))
        }
    }


    /**
     * Button placement waits for the next layout, because hasRoomForButton depends on the new
     * measured sizes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ViewUtils.runOnLayout(previewView) { setupHorizonButtons() }
        if (mode == Mode.MODE_CROP) {
            cropController?.onConfigurationChanged(newConfig)
        }
        else if(mode == Mode.MODE_BLUR){
            setupBlurButtons()
        }
    }

    /**
     * In crop mode the crop is committed before isLandscapeUpdated is asked, so uncommitted crop
     * changes count. A photo without a source that has preview changes sets forwardPending, which
     * onExit then reads.
     */
    override fun handleBack(): Boolean {

        if (super.handleBack()) {
            return true
        }
        val data = photoData
        if(mode == Mode.MODE_BLUR && isSaveOnExit() && isLandscapeUpdated())
        {
            saveLandscape()
            finishEdit(true)
            return true
        }


        if(mode == Mode.MODE_CROP && isSaveOnExit()) {
            cropController?.commit()

            if(isLandscapeUpdated()) {

                saveLandscape()
                finishEdit(true)
                return true

            }
        }


        if (data != null && !photoData!!.hasSource() && previewView.hasChanges() && isSaveOnExit()) {
            forwardPending = true
            finishEdit(true)
            return true
        }
        return false
    }

    /**
     * Preview mode is resumable only when restored; the other modes defer to the base class.
     */
    override fun isResumable(): Boolean {

        if (mode != Mode.MODE_PREVIEW) {
            return super.isResumable()
        }
        return isRestored()
    }

    /**
     * Copies the manifest, writes the level back in full-resolution pixels (500 × sampleSize 4 =
     * 2000) and reassigns it. Only a persisting call also applies it.
     */
    private fun saveHorizonLevel(persist: Boolean) {
        if (photoData == null) return
        val data = photoData ?: return
        val manifest = landscapeInfo.manifest.copy()

        // In debug builds, throws if the copy's string form differs from the original's.
        check(!(BuildConfig.DEBUG && landscapeInfo.manifest.toString() != manifest.toString())) { "manifests mismatch" }
        val viewManifest = manifest.defaultView
        viewManifest.horizonLevel = (previewView.getHorizonLevel() * data.sampleSize).toInt()
        landscapeInfo.manifest = manifest
        if (persist) {
            landscapeInfo.apply()
        }
    }

    /**
     * An explicit menuRes takes precedence; crop mode then uses the controller's menu when it has
     * one, and any other mode gets an empty menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        val menuRes = menuRes
        if (menuRes > 0) {
            inflater.inflate(menuRes, menu)
        } else if (mode == Mode.MODE_CROP) {
            val controller = cropController
            if (controller != null) {
                val resId = controller.getMenuResId()
                if (resId > 0) {
                    inflater.inflate(resId, menu)
                }
            }
        } else {
            inflater.inflate(R.menu.sky_eraser_empty_menu, menu)
        }
    }


    /**
     * In crop mode only the crop controller's change state counts, and it is false when there is
     * no controller.
     */
    override fun isLandscapeUpdated(): Boolean {
        return when {
            mode == Mode.MODE_CROP -> {
                cropController?.isChanged() ?: false
            }
            else -> {
                super.isLandscapeUpdated()
            }
        }
    }


    /**
     * Accepts null to re-run setup with the bitmap it already holds. A replaced bitmap is recycled
     * only after previewView has been given the new one. bitmapLoadTask is completed once.
     */
    fun onPreviewReady(previewBitmap: Bitmap?) {
        Log2.i(logTag, "onPreviewReady")
        var oldBitmap: Bitmap? = null
        if (this.previewBitmap != null && this.previewBitmap != previewBitmap) {
            oldBitmap = this.previewBitmap
        }
        ViewUtils.runOnLayout(previewView) { if (activity != null) setupHorizonButtons() }
        previewView.setPreviewChanged { updatePreviewLayout() }
        if (previewBitmap != null) {
            this.previewBitmap = previewBitmap
            previewView.setPhoto(previewBitmap)
        }
        val bitmap = this.previewBitmap
        if (bitmap != null) {
            // One hour of swipe equals one twenty-fourth of the bitmap width.
            horizonStep = bitmap.width.toFloat() / 24
        }
        val task = bitmapLoadTask
        if (task != null && !task.isFinished) {
            task.done()
        }
        oldBitmap?.recycle()
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            previewView.setHorizonLevelListener(this)

            val photo = photoData!!
            val view = landscapeInfo.manifest.defaultView
            val levelSet = view.isHorizonLevelSet
            var level = (view.horizonLevel).toFloat() / photo.sampleSize
            // Without a saved level, the thumb starts at half the photo height (1000 → 500) and is
            // marked changed, then loadHorizonLevel fetches a level.
            if (!levelSet) {
                // no level yet, start from the middle of the photo
                level = (checkNotNull(photo.photo).height / 2).toFloat()
                previewView.setHorizonLevelChanged(true)
            }
            previewView.setHorizonLevel(level)
            if (!levelSet) {
                horizonPending = true
                loadHorizonLevel()
            }
            if (stageReady) {
                hideProgress()
                hideSplash()
            }
        }
    }

    /**
     * Saves first when updated, then routes by mode; crop commits before moving on, and preview
     * mode does nothing.
     */
    private fun goForward() {
        if (isLandscapeUpdated()) {
            saveLandscape()
        }
        when (mode) {
            Mode.MODE_HORIZON_LEVEL -> model.onForwardClick(EraserScreen.HORIZON_LEVEL)
            Mode.MODE_CROP -> {
                cropController?.commit()
                model.onForwardClick(EraserScreen.CROP)
            }
            Mode.MODE_BLUR -> model.onForwardClick(EraserScreen.OUTLINE)
            else -> {
            }
        }
    }

    /**
     * The crop is committed before the update check. cropDone is set before finishEdit, so onExit
     * sees the crop as accepted.
     */
    private fun acceptEdits() {
        cropController?.commit()
        if (isLandscapeUpdated() || model.isDirty) {
            saveLandscape()
        }
        cropDone = true
        finishEdit(false)
    }

    /**
     * Both candidate buttons are hidden and only the chosen one is shown. Its label and menuRes
     * depend on whether the photo has a source and the view wants sky.
     */
    private fun setupHorizonButtons() {
        if (mode != Mode.MODE_HORIZON_LEVEL) {
            return
        }
        val orientation = resources.configuration.orientation
        val isLansdcape = orientation == Configuration.ORIENTATION_LANDSCAPE
        val view = requireView()
        val previewButton = view.findViewById<View>(R.id.preview_container).findViewById<Button>(R.id.button)
        ViewUtils.setVisible(previewButton, false)
        val phoneContainer = view.findViewById<View>(R.id.bottom_container)
        val phoneButton = phoneContainer.findViewById<Button>(R.id.button)
        ViewUtils.setVisible(phoneButton, false)
        var activeButton: Button? = null

        /*is non-tablet, show button on the bottom.
        is tablet, but portrait: button under the image
        is tablet with landscape: button near the image
         */
        activeButton = if (!isLansdcape ||
                !DeviceType.isTablet() ||
                !hasRoomForButton()) {
            phoneButton
        } else {
            previewButton
        }
        ViewUtils.setVisible(activeButton, true)
        val button = activeButton as Button
        button.setOnClickListener { onButtonClick(it) }
        val info = checkNotNull(photoData!!.landscapeInfo)
        val view1 = info.manifest.defaultView
        if (!photoData!!.hasSource() || !view1.wantSky) {
            button.text = Localizer.doneLabel
            menuRes = R.menu.sky_eraser_accept
        } else {
            button.text = Localizer.translate("Next")
            menuRes = R.menu.sky_eraser_forward
        }
    }

    /**
     * Only portrait photos can have a side button. For a 600×800 photo in a 1600×1000 section, the
     * ratio is 1.25 and the image is 750 wide, leaving 850. That fits a 200 px button plus two 16
     * px margins.
     */
    private fun hasRoomForButton(): Boolean {
        val photo = previewView.photo ?: return false
        if (photo.getHeight() <= photo.getWidth()) {
            return false
        }
        val view = view ?: return false
        val sectionView = view.findViewById<View>(R.id.content_section) ?: return false
        val anchor = sectionView.findViewById<View>(R.id.button) ?: return false
        // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth is the button's natural width.
        anchor.measure(0, 0)
        val buttonWidth = anchor.measuredWidth
        val sideMargins = resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
        val ratio = sectionView.height.toFloat() / photo.height
        val imageWidth = (ratio * photo.width).toInt()
        val availableWidth = sectionView.width - imageWidth
        return availableWidth >= buttonWidth + sideMargins
    }

    private fun onButtonClick(v: View) {
        if (photoData != null) {
            proceed()
        }
    }

    /**
     * The guide sits one margin above the bottom container, or above the section bottom when the
     * button is hidden. It is lifted over the thumb if they overlap: with the thumb at 700, size
     * 40, margin 16 and guide height 100, it goes to 564.
     */
    private fun updateBottomPosition() {
        val view = requireView()
        val b = view.findViewById<View>(R.id.bottom_container) ?: return
        b.getLocationInWindow(windowLocation)
        val button = b.findViewById<View>(R.id.button)
        guideGroup().measure(0, 0)
        val buttonHeight = guideGroup().measuredHeight
        val dp8 = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        guideGroup().translationY = (b.top - dp8 - buttonHeight).toFloat()
        if (!ViewUtils.isVisible(button)) {
            val section = view.findViewById<View>(R.id.content_section)
            guideGroup().translationY = (section.height - dp8 - buttonHeight).toFloat()
        }
        // keep the guide above the horizon thumb
        if (previewView.thumbVerticalPosition + previewView.thumbSize / 2 >= guideGroup().translationY) {
            guideGroup().translationY = previewView.thumbVerticalPosition - previewView.thumbSize / 2 - dp8 - buttonHeight
        }
    }

    /**
     * The thumb cannot be dragged above the photo's top edge plus one margin.
     */
    private fun updateMaxThreshold() {
        val dp8 = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val rect = previewView.photoRect
        previewView.setMaxHorizonThreshold(rect.top.toInt() + dp8)
    }

    private fun updateSkyHorizonIfLoaded() {
        if (stageLoaded) {
            refreshHorizon()
        } else {
            Log2.i(logTag, "updateSkyHorizon: stage NOT loaded yet")
        }
    }

    /**
     * The horizon y is made relative to glView by subtracting its translation. A negative result,
     * including the -1 from computeHorizonY, leaves the landscape untouched.
     */
    private fun refreshHorizon() {
        val y = computeHorizonY()
        val dy = y - glView.translationY.toInt()
        if (dy < 0) {
            return
        }
        val landscape = landscapeHost.landscape
        // Off the landscape's owner thread the change is queued on its controller; on that thread
        // it is applied directly.
        if (!landscapeHost.getThreadController().isOwnerThread()) {
            landscapeHost.getThreadController().execute { applyHorizonLevel(landscape, dy) }
        } else {
            applyHorizonLevel(landscape, dy)
        }
    }

    /**
     * Writes the level to a fresh manifest copy, applies it and relays out the landscape views.
     */
    private fun applyHorizonLevel(landscape: Landscape, level: Int) {
        val info = landscape.getInfo()
        if (info != null) {
            val manifest = info.manifest.copy()
            manifest.defaultView.horizonLevel = level
            info.manifest = manifest
            info.apply()
        }
        landscape.relayoutViews()
    }

    /**
     * An abandoned crop without bound data reverts to the parent, and the check throws when CHECKS
     * is enabled. forwardPending also reverts; every other exit reports leaving its screen.
     */
    override fun onExit() {
        if (mode == Mode.MODE_CROP) {
            if (!isPhotoDataBound() && !cropDone) {
                check(!BuildConfig.CHECKS)
                model.revertToParent()
            } else model.onScreenLeave(EraserScreen.CROP)
        } else if (forwardPending) {
            model.revertToParent()
        } else {
            model.onScreenLeave(if (mode == Mode.MODE_BLUR) EraserScreen.OUTLINE else EraserScreen.HORIZON_LEVEL)
        }
        // should be called last
        super.onExit()
    }

    /**
     * Recycles the preview bitmap and releases the crop controller, then clears both references.
     */
    override fun onRelease() {
        if (previewBitmap != null) {
            previewBitmap!!.recycle()
        }
        previewBitmap = null
        previewView.release()
        if (cropController != null) {
            cropController!!.release()
        }
        cropController = null
    }

    private fun cropContainer(): ViewGroup {
        return requireView().findViewById<View>(R.id.crop_view_container) as ViewGroup
    }

    /**
     * Crop mode shares the preview guide section; horizon and blur modes use the horizon guide
     * section.
     */
    private fun guideGroup(): ViewGroup {
        val v = requireView()
        val view = when (mode) {
            Mode.MODE_HORIZON_LEVEL -> v.findViewById<View>(R.id.guide_section)
            Mode.MODE_PREVIEW -> v.findViewById<View>(R.id.preview_guide_section)
            Mode.MODE_CROP -> v.findViewById<View>(R.id.preview_guide_section)
            else -> v.findViewById<View>(R.id.guide_section)
        }
        return view as ViewGroup
    }

    /**
     * Returns a y in previewView coordinates. Horizon mode uses the thumb position; any mode other
     * than preview or horizon level returns -1, which refreshHorizon treats as no horizon.
     */
    private fun computeHorizonY(): Int {
        return if (mode == Mode.MODE_PREVIEW) {
            horizonTmp[0] = 0f
            // Without a horizonLevel argument, the horizon defaults to the bottom edge of the
            // preview bitmap, given in bitmap pixels and then mapped to view coordinates.
            // a preview left before the GL preload has ended has released its bitmap: no horizon
            val bitmap = previewBitmap ?: return -1
            horizonTmp[1] = requireArguments().getInt("horizonLevel", bitmap.height).toFloat()
            previewView.photoToView.mapPoints(horizonTmp)
            horizonTmp[1].toInt()
        } else if (mode == Mode.MODE_HORIZON_LEVEL) {
            previewView.thumbVerticalPosition.toInt()
        } else {
            -1
        }
    }

    /**
     * Called from the OpenGl thread
     */
    private fun onPreloadFinish() {
        Log2.i(logTag, "glOnPreloadFinish")
        createLandscapeHost()
        // The splash is hidden here only for preview and crop modes, or once a bitmap exists and
        // no horizon load is pending. Otherwise loadHorizonLevel or onPreviewReady hides it later.
        if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_CROP || previewBitmap != null && !horizonPending) {
            SystemContext.getInstance().taskRunner.execute {
                hideProgress()
                // Outside crop mode, finishing the preload without a bitmap closes the screen,
                // unless the fragment is detached.
                if (previewBitmap == null && mode != Mode.MODE_CROP) {
                    if (!isDetached) {
                        model.onCloseClick()
                    }
                    return@execute
                }
                hideSplash()
            }
        }
    }

    /**
     * Builds blurParams from the manifest, then prepares the view for the current mode. The menu
     * is refreshed and onDataApplied is called at the end.
     */
    override fun onPhotoDataLoaded(photoData: PhotoData) {
        super.onPhotoDataLoaded(photoData)
        Log2.i(logTag, "onPhotoDataLoaded")

        val info = checkNotNull(photoData.landscapeInfo)
        val blurRadius = info.defaultView.manifest.maskBlurRadius
        val photo = checkNotNull(photoData.photo)
        // A NaN radius means no blur, and blurParams then keeps any earlier value. A radius of
        // 0.25 gives 1 + 6 = 7.
        if (!java.lang.Float.isNaN(blurRadius)) {
            blurParams =  BlurParams (1 + blurRadius * 24, info.defaultView.manifest.maskBlurScale)
        }

        if (mode == Mode.MODE_HORIZON_LEVEL) {
            onPreviewReady(composePreview(photo, checkNotNull(photoData.mask), blurParams))
            showHint(guideGroup(), Localizer.translate("Set horizon level"))
            updateBottomPosition()
            updateMaxThreshold()
            previewView.removeOnLayoutChangeListener(layoutChangeListener)
            previewView.addOnLayoutChangeListener(layoutChangeListener)
        } else if (mode == Mode.MODE_BLUR) {
            if (photoData.hasSource()) {
                cropButton?.text = Localizer.translate("Next")
                menuRes = R.menu.sky_eraser_forward
            } else {
                cropButton?.text = Localizer.doneLabel
                menuRes = R.menu.sky_eraser_accept
            }


        } else if (mode == Mode.MODE_PREVIEW && isRestored()) {

            // A restored preview has lost its bitmap, so it is composed again from the photo and
            // mask.
            if ((previewBitmap == null && photoData.photo != null && photoData.mask != null)) {
                val bitmap = PreviewComposer.compose(LandscapeKinds.getKind(info), photoData.photo!!, photoData.mask!!)
                onPreviewReady(bitmap)
            }
        } else if (mode == Mode.MODE_CROP) {
            val restored = previewBitmap == null && photoData.photo != null && photoData.mask != null
            val wantSky = info.manifest.defaultView.wantSky
            // Crop runs when the view does not want sky and a photo exists, or when restoring;
            // glView is hidden whenever sky is not wanted.
            if (!wantSky && photoData.photo != null || restored) {
                glView.visibility = if (wantSky) View.VISIBLE else View.INVISIBLE
                horizonStep = (cropContainer().width) / 24f

                onPreviewReady(null)


                var bitmap = photoData.photo
                val mask = photoData.mask
                if (mask != null) {
                    bitmap = composePreview(photo, mask, blurParams)
                }

                cropController?.let {
                    it.init(photoData, bitmap)
                    it.setBottomSpaceVisible(true)
                    it.setFrameVisible(true)
                }
                // the sky's mask, which the server still works out, shows in the frame once it
                // has arrived
                if (mask == null && model.isServerSkyRunning) {
                    model.requestServerSkyInference().onFinishSignal.add { _: Event2? ->
                        if (view != null && photoData.mask != null) onPhotoDataLoaded(photoData)
                    }
                }

                cropButton?.text = Localizer.doneLabel

                previewView.setInCropMode(true)
            }
        }
        activity?.invalidateOptionsMenu()
        onDataApplied()
    }

    /**
     * Needs blurProcessor, which onViewCreated creates. The blurred copy is recycled after
     * composing, while the caller's mask is kept; crop mode composes with kind 0.
     */
    protected fun composePreview(photo: Bitmap, mask: Bitmap, blurParams: BlurParams?): Bitmap {
        val processor = checkNotNull(blurProcessor)
        var blur: Bitmap? = null
        if (blurParams != null) {
            blur = processor.blur(mask, blurParams.radius, blurParams.scale)
        }
        val maskBitmap = blur ?: mask
        val bitmap = PreviewComposer.compose(if (mode == Mode.MODE_CROP) 0 else LandscapeKinds.getKind(landscapeInfo), photo, maskBitmap)
        if (maskBitmap != mask) {
            maskBitmap.recycle()
        }
        return bitmap
    }

    /**
     * Read once when the fragment is constructed, from the host app's model.
     */
    private val locationManager: LocationManager = HostApp.getInstance().model.locationManager

    /**
     * Defaults to true before photo data is loaded.
     */
    override fun isSkyWanted(): Boolean {
        if (photoData != null) {
            return checkNotNull(photoData!!.landscapeInfo).manifest.defaultView.wantSky
        }
        return true
    }

    /**
     * Views are set up first. Blur and crop then inflate their panels into the crop container, and
     * crop also attaches a CropController and wires its button to proceed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
        val inflater = layoutInflater
        if (mode == Mode.MODE_BLUR) {
            inflater.inflate(R.layout.blur_configuration_layout, cropContainer(), true)
            setupBlurButtons()
        } else if (mode === Mode.MODE_CROP) {
            if (valdeRoActivity!!.analyticsEnabled) {
                AnalyticsFacade.logEvent("dse_crop", null)
            }
            inflater.inflate(R.layout.cut_frame_fragment, cropContainer(), true)
            val cropController = CropController(this)
            cropController.setAnimated(false)

            cropController.attach(cropContainer())
            this.cropController = cropController
            cropButton = cropContainer().findViewById<Button>(R.id.button)
            cropButton?.setOnClickListener {if(photoData != null) {
                proceed()
            }}

        }
        showProgress()
        // Created last; composePreview relies on it, so photo data must not be composed before
        // this line has run.
        blurProcessor = BlurProcessor(activity)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * The horizon task is cancelled with its listeners removed, and mainTaskDisposed stops pending
     * callbacks. glView is detached and its dispatcher disposed before the host, moment model and
     * location; the isInitialized checks cover views torn down before setup finished.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if(horizonTask!=null){
            horizonTask?.onFinishSignal?.removeAll()
            horizonTask?.cancel()
            horizonTask = null
        }
        previewView.setPreviewChanged(null)
        mainTaskDisposed = true
        if (blurProcessor != null) {
            blurProcessor!!.dispose()
        }
        if (cropController != null) {
            cropController!!.destroy()
        }
        if (!this::glView.isInitialized) return

        val v = glView
        val parent = v.getParent() as ViewGroup
        parent.removeView(v)
        (v.renderer.threadController as TimedCallbackDispatcher).dispose()
        if(this::landscapeHost.isInitialized) {
            val host = landscapeHost
            if (stageReady) {
                host.onResize.remove(resizeListener)
            }
            host.dispose()
        }
        if(this::momentModel.isInitialized)
        momentModel.dispose()
        if(this::location.isInitialized) {
            location.dispose()
        }
        v.dispose()
        stageReady = false

    }

    /**
     * Forward and accept map to goForward and acceptEdits; any other item is left unhandled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward) {
            goForward()
        } else if (item.itemId == R.id.accept) {
            acceptEdits()
        } else {
            return false
        }
        return true
    }

    /**
     * On API 29 and later, asks for insets again so the listener from setupViews passes them to
     * previewView.
     */
    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            previewView.requestApplyInsets()
        }
    }

    /**
     * The horizon level is persisted before stopping, so a level left mid-edit is kept.
     */
    override fun onStop() {
        if (mode == Mode.MODE_HORIZON_LEVEL && photoData != null) {
            saveHorizonLevel(true)
            val view = landscapeInfo.manifest.defaultView
            Log2.i(logTag, "onStop: level=%d", view.horizonLevel)
        }
        super.onStop()
    }

    companion object
}
