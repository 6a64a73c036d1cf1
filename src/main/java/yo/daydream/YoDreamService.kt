package yo.daydream

import android.service.dreams.DreamService
import android.view.MotionEvent
import android.widget.FrameLayout
import app.daydream.DaydreamService
import app.format.PreloadTask
import rs.lib.mp.event.Signal

/**
 * The screen saver (the manifest's daydream): shows the selected location's landscape through
 * [DaydreamService], which opens the app on a tap and then ends the dream.
 */
class YoDreamService : DreamService() {
    /**
     * Dispatched (with this service) when the dream starts showing; the landscape content runs its
     * deferred work then.
     */
    val signal = Signal<Any>()
    private var content: DaydreamService? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isInteractive = true
        isFullscreen = true
        val root = FrameLayout(this)
        setContentView(root)
        val content = DaydreamService(this)
        content.rootView = root
        content.container = root
        // A screen saver counts no premium trial and shows no controls; the start reads its role.
        content.landscapeMode = 2
        content.role = 2
        content.startLoading()
        val preloadTask = PreloadTask(content)
        content.preloadTask = preloadTask
        preloadTask.start()
        this.content = content
    }

    /**
     * A tap on the dream asks for the app.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) content?.openAppSignal?.dispatch(null)
        return super.dispatchTouchEvent(event)
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        val content = content ?: return
        content.onHostStart()
        content.resumeSession()
        signal.dispatch(this)
    }

    override fun onDreamingStopped() {
        content?.let {
            it.pauseSession()
            it.onHostStop()
        }
        super.onDreamingStopped()
    }

    override fun onDetachedFromWindow() {
        content?.dispose()
        content = null
        super.onDetachedFromWindow()
    }
}
