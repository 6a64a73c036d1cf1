/*
 * Builds a fragment's content only when its host activity is ready. Readiness is checked once in
 * onCreate, and that answer decides both whether onCreateView asks the subclass for a view and
 * whether onReadyDestroy runs in onDestroy. The fragment adds itself to attachTracker in onAttach
 * and calls flush on it in onDestroy. It adds itself to detachTracker and flushes it at once in
 * onDetach. The helper members all go through requireActivity, so they throw when the fragment is
 * not attached.
 */
package app.base

import android.content.Context
import base.YoFragmentActivity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.holder.DeferredQueue
import app.prompt.Log2

abstract class BaseFragment: Fragment() {
    /**
     * Stays false until onCreate sets it, and is never recomputed, so later changes in the host's
     * readiness are not seen.
     */
    private var ready = false

    var logTag: String = javaClass.simpleName
        protected set
    @JvmField
    var attachTracker = DeferredQueue<Fragment>()
    @JvmField
    var detachTracker = DeferredQueue<Fragment>()

    /**
     * Enables menu options for this component.
     */
    var optionsMenuEnabled = false

    /**
     * The YoFragmentActivity check comes first, so for such a host isAsyncReady decides; a host
     * that is neither kind counts as ready.
     */
    private fun isActivityReady(): Boolean {
        val activity = requireActivity()
        if (activity is YoFragmentActivity<*>) {
            return activity.isAsyncReady
        }
        return if (activity is BaseActivity<*>) {
            activity.isReady
        } else true
    }

    /**
     * Returning false makes BaseActivity remove this fragment when it is restored on
     * recreation.
     */
    open val isRetainable: Boolean
        get() {
            return true
        }

    open fun handlesBackPress(): Boolean {
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (DEBUG) Log2.d(logTag, "onAttach")
        attachTracker.add(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (DEBUG) Log2.d(logTag, "onCreate")
        ready = isActivityReady()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (DEBUG) Log2.f(logTag, "onCreateView: myIsReady=%b", ready)
        var view: View? = null

        // When not ready, the method returns null, so the fragment shows no content and
        // optionsMenuEnabled is never applied.
        if (ready) {
            setHasOptionsMenu(optionsMenuEnabled)
            view = onCreateContentView(inflater, container, savedInstanceState)
        }
        return view
    }

    abstract fun onCreateContentView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View?

    /**
     * Called when activity is ready and this fragment is being destroyed (except for restoration pass).
     */
    open fun onReadyDestroy() {}

    override fun onDestroy() {
        if (DEBUG) Log2.f(logTag, "onDestroy: myIsReady=%b", ready)
        // Runs only on the path where content was created, so cleanup stays paired with
        // onCreateContentView.
        if (ready) {
            onReadyDestroy()
        }
        attachTracker.flush()
        super.onDestroy()
    }

    override fun onDetach() {
        detachTracker.add(this)
        detachTracker.flush()
        super.onDetach()
    }

    override fun onPause() {
        if (DEBUG) Log2.d(logTag, "onPause")
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (DEBUG) Log2.d(logTag, "onResume")
    }

    override fun onStart() {
        super.onStart()
        if (DEBUG) Log2.d(logTag, "onStart")
    }

    override fun onStop() {
        if (DEBUG) Log2.d(logTag, "onStop")
        super.onStop()
    }

    /**
     * Searches the activity's view hierarchy, not this fragment's own view.
     */
    protected fun <T : View> findViewInActivity(viewId: Int): T {
        return requireActivity().findViewById(viewId)
    }

    protected fun finishWithResult(resultCode: Int, data: Intent?) {
        val activity = requireActivity()
        activity.setResult(resultCode, data)
        activity.finish()
    }

    protected val activityIntent: Intent
        get() {
            val activity = requireActivity()
            return activity.intent
        }

    protected fun invalidateMenu() {
        requireActivity().invalidateOptionsMenu()
    }

    protected fun setActivityTitle(title: String?) {
        val activity = requireActivity()
        activity.title = title
    }

    companion object {
        /**
         * Enables debug messages in this class.
         */
        @JvmField
        var DEBUG = false    }
}
