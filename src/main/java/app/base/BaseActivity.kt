/*
 * An activity base that holds back its real creation until a readiness source, a Waitable or a
 * TaskWaitable, reports ready. It then calls doCreate and, when a container id was given, reuses
 * the fragment in that container or builds one with createFragment. onCreate first checks
 * SystemContext.label; a non-null label shows a dialog linking to the store page and ends the
 * activity instead. Back presses go to the container's BaseFragment first, then to
 * handleBackPress. doDestroy and onPostDestroy run only for a host that became ready.
 */
package app.base

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import app.core.Action2
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Waitable
import app.core.TaskWaitable
import app.debug2.Localizer
import app.prompt.Log2
import app.prompt.SystemContext
import app.services.AnimationRes
import app.services.AppServices
import app.services.BoolRes
import yo.lib.YoActivityCallbackListener
import yo.lib.mp.model.StoreUtil

abstract class BaseActivity<F> : AppCompatActivity where F : Fragment {
    /**
     * Current UI fragment.
     */
    var currentFragment: F? = null
        private set

    /**
     * Null in the constructors that take a TaskWaitable, so every readiness check then falls back
     * to taskAsyncAccess.
     */
    private val readyProvider: Waitable?

    /**
     * Container view ID in the content view.
     */
    private var containerId = -1

    /**
     * The state given to onCreate, kept for doCreate and createFragment; restoreFragment clears it
     * once the fragment is built, so a later rebuild does not reuse it.
     */
    private var savedState: Bundle? = null

    /**
     * True once the host has become ready.
     */
    private var hostReady = false
    /**
     * Set by onDestroy; a readiness callback that arrives after it does nothing.
     */
    private var destroyed = false
    private var started = false

    protected var immersiveMode = true

    /**
     * False drops a fragment that the framework restores, so the host always builds a new one.
     */
    protected var restoreFragmentOnCreate = true

    /**
     * Created in onCreate but made active only in onHostReady, so its updates of the ongoing
     * notification start once the host is ready.
     */
    private lateinit var onActivityStartListener: YoActivityCallbackListener
    /**
     * Set only by the TaskWaitable constructors.
     */
    private lateinit var taskAsyncAccess: TaskWaitable
    
    /**
     * Creates UI fragment after host activity is created and controller is ready
     *
     * @param bundle saved instance state
     * @return fragment
     */
    protected open fun createFragment(bundle: Bundle?): F? {
        return null
    }

    /**
     * Called when the host is ready.
     *
     * @param savedInstanceState saved state of the activity or null
     */
    protected abstract fun doCreate(savedInstanceState: Bundle?)

    /**
     * Called in onCreate() right after super.onCreate()
     *
     * @param savedInstanceState saved state of the activity or null if called for the first time
     */
    protected open fun doBeforeCreate(savedInstanceState: Bundle?) {}

    constructor(readyProvider: Waitable?) : super() {
        this.readyProvider = readyProvider
    }

    constructor(readyProvider: Waitable?, containerId: Int) : this(readyProvider) {
        this.containerId = containerId
    }

    /**
     * Passes a null Waitable so that readiness is taken from the task.
     */
    constructor(taskAsyncAccess: TaskWaitable) : this(null as Waitable?) {
        this.taskAsyncAccess = taskAsyncAccess
    }

    constructor(taskAsyncAccess: TaskWaitable, containerId: Int) : this(null as Waitable?) {
        this.containerId = containerId
        this.taskAsyncAccess = taskAsyncAccess
    }

    private fun exitIfRootTask() {
        // On Android 10 only, a task root with an empty back stack finishes with
        // finishAfterTransition; any other case gets the default back handling.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot && supportFragmentManager.backStackEntryCount == 0) {
            finishAfterTransition()
        } else {
            super.onBackPressed()
        }
    }

    private fun onHostReady() {
        if (DEBUG) Log2.d(javaClass.simpleName, "onHostReady: $destroyed")
        if (destroyed) return
        // The host is ready only from here on.
        onActivityStartListener.setActive(true)
        doCreate(savedState)
        // The assignment replaces every other system UI flag on the decor view with the light
        // navigation bar flag, on Android 10 and later, in immersive mode and on non-tablets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && immersiveMode && !resources.getBoolean(BoolRes.isTablet)) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        // Reuses a fragment still in the container (one kept by onCreate); an empty container gets
        // a new one. Nothing is built while the activity is finishing.
        if (containerId != -1 && !isFinishing) {
            currentFragment = supportFragmentManager.findFragmentById(containerId) as F?
            if (currentFragment == null) {
                restoreFragment()
            }
        }
    }

    /**
     * Called if application is incompatible with a host system
     */
    private fun showIncompatibleDialog() {
        val builder = AlertDialog.Builder(this)
        // The label is non-null here, since onCreate shows this dialog only then.
        val title = ":( " + SystemContext.label
        val message = Localizer.translate("This version of the app is not compatible with your device.") +
                " " +
                Localizer.translate("Please, install YoWindow from Google Play.")
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setPositiveButton(Localizer.translate("Open Google Play")) { di, i -> openStorePage(di, i) }
        // Each showing is sent to the crash reporter.
        CrashReporter.report(RuntimeException("Resource NOT found dialog shown"))
        val dialog = builder.create()
        // Any dismissal, the store button's included, ends the activity.
        dialog.setOnDismissListener { di -> finishOnDismiss(di) }
        dialog.show()
    }

    private fun openStorePage(di: DialogInterface, i: Int) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The store page opens in a new task, and this activity finishes.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse(StoreUtil.getProductPageUrl())
        startActivity(intent)
        finish()
    }

    private fun finishOnDismiss(di: DialogInterface) {
        finish()
    }

    private fun restoreFragment() {
        val fragment = createFragment(savedState)
        currentFragment = fragment
        if (currentFragment != null) {
            supportFragmentManager.beginTransaction().replace(containerId, currentFragment!!).commit()
        }
        savedState = null
    }

    val isReady: Boolean
        get() = readyProvider?.isReady() ?: taskAsyncAccess.isReady()

    /**
     * Handles a back press that the fragment did not consume.
     */
    protected open fun handleBackPress() {
        exitIfRootTask()
    }

    protected fun replaceFragment(fragment: F) {
        currentFragment = fragment
        if (currentFragment != null) {
            supportFragmentManager.beginTransaction().replace(containerId, currentFragment!!).commit()
        }
    }

    fun replaceFragmentAnimated(fragment: F) {
        currentFragment = fragment
        if (currentFragment != null) {
            // Both the forward and the pop transitions are animated, the pop with the enter and
            // exit animations swapped.
            supportFragmentManager.beginTransaction()
                    .setCustomAnimations(AnimationRes.enter, AnimationRes.exit, AnimationRes.exit, AnimationRes.enter)
                    .replace(containerId, currentFragment!!).commit()
        }
    }

    override fun finish() {
        Log2.i(javaClass.simpleName + ".finish()")
        super.finish()
    }

    override fun onBackPressed() {
        // Before the host is ready no fragment is asked; the press goes straight to
        // handleBackPress.
        if (!isReady) {
            handleBackPress()
            return
        }
        // Only a BaseFragment in the container can consume the press, through handlesBackPress.
        val fragment = if (containerId != -1
                        && supportFragmentManager.findFragmentById(containerId) is BaseFragment)
            supportFragmentManager.findFragmentById(containerId) as BaseFragment? else null
        if (fragment != null && fragment.handlesBackPress()) {
            return
        }
        handleBackPress()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the compatibility check, so it also runs for an activity that then shows the
        // incompatible dialog.
        doBeforeCreate(savedInstanceState)
        savedState = savedInstanceState
        Log2.i("${javaClass.simpleName}.onCreate(): intent -> $intent")
        if (SystemContext.label != null) {
            // Returning here skips the readiness wiring, so hostReady stays false and onDestroy
            // skips doDestroy and onPostDestroy.
            showIncompatibleDialog()
            return
        }
        onActivityStartListener = YoActivityCallbackListener(lifecycle)
        onActivityStartListener.events.add { AppServices.ongoingNotificationController.update() }
        lifecycle.addObserver(onActivityStartListener)
        val isReady = readyProvider?.isReady() ?: taskAsyncAccess.isReady()
        val fragment = if (containerId != -1) supportFragmentManager.findFragmentById(containerId) else null
        // A restored fragment is kept only if restoreFragmentOnCreate is true and it is not a
        // BaseFragment or reports isRetainable. Example: with the host not ready, even a
        // retainable fragment is removed below, and onHostReady later finds the container empty
        // and builds a new one.
        val retainable = restoreFragmentOnCreate && (fragment !is BaseFragment || fragment.isRetainable)
        if (fragment != null && (!isReady || !retainable)) {
            Log2.i("${javaClass.simpleName}.onCreate(): removing current fragment")
            // Removed at once rather than later, so the findFragmentById in onHostReady already
            // sees the container empty.
            supportFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
        }
        if (isReady && fragment != null) {
            // onHostReady, run just below when ready, reads the container again and overwrites
            // this, so a fragment removed above is replaced there.
            currentFragment = fragment as F
        }
        val run: Action2 = object : Action2 {
            override fun run() {
                // A readiness callback can come after the activity was destroyed.
                if (destroyed) return
                hostReady = true
                onHostReady()
            }
        }
        if (isReady) {
            // When already ready, doCreate and the fragment setup run inside onCreate itself.
            run.run()
        } else {
            if (readyProvider == null) {
                if (!taskAsyncAccess.isReady()) {
                    if (DEBUG) Log2.d(javaClass.simpleName, "waiting for taskAsyncAccess ...")
                    // This listener only logs the end of the task.
                    taskAsyncAccess.getTask().onFinishSignal.add {
                        if (DEBUG) Log2.d(javaClass.simpleName, "taskAsyncAccess finished")
                    }
                }
                taskAsyncAccess.whenReady(run)
            }
            readyProvider?.whenReady(run)
        }
    }

    override fun onDestroy() {
        if (DEBUG) Log2.i(javaClass.simpleName + ".onDestroy()")
        // A second onDestroy throws in debug builds and is ignored otherwise.
        if (destroyed) {
            if (BuildConfig.DEBUG) {
                throw RuntimeException("Already destroyed")
            }
            return
        }
        destroyed = true
        // doDestroy runs before super.onDestroy and onPostDestroy after it, both only for a host
        // that became ready.
        if (hostReady) {
            doDestroy()
        }
        super.onDestroy()
        if (hostReady) {
            onPostDestroy()
        }
        // Cleared after super.onDestroy, so the destroyed activity keeps no reference to its
        // fragment.
        currentFragment = null
    }

    /**
     * Called when a ready host is being destroyed (before super.onDestroy()).
     */
    protected open fun doDestroy() {}

    /**
     * Called when a ready host is being destroyed (after super.onDestroy()).
     */
    protected open fun onPostDestroy() {}
    override fun onPause() {
        if (DEBUG) Log2.i(javaClass.simpleName + ".onPause()")
        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        if (DEBUG) Log2.i(javaClass.simpleName + ".onRestart()")
    }

    override fun onResume() {
        super.onResume()
        if (DEBUG) Log2.i(javaClass.simpleName + ".onResume()")
    }

    override fun onStart() {
        super.onStart()
        started = true
        if (DEBUG) Log2.i(javaClass.simpleName + ".onStart()")
    }

    override fun onStop() {
        started = false
        if (DEBUG) Log2.i(javaClass.simpleName + ".onStop()")
        super.onStop()
    }

    companion object {
        /**
         * Enables debug messages in this class.
         */
        @JvmField
        var DEBUG = false

        init {
            // Runs once, with the companion, before any activity of this class is created; it lets
            // AppCompat load vector drawables from resources.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
