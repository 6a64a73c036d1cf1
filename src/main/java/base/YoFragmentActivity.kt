/*
 * Base FragmentActivity that defers its content until asyncResources is ready. onCreate keeps a
 * fragment the system restored only when resources are already ready and the fragment is
 * retainable or not a BaseFragment; otherwise it removes it. Once ready, the host-ready action
 * sets stateReady and calls onHostReady. That method shows an incompatibility dialog when
 * SystemContext.label is set; otherwise it runs setupContent, on Android Q and later applies the
 * light navigation bar, then reuses or creates the fragment in the container. Back presses reach
 * the current BaseFragment only after resources are ready, and the destroy hooks run only if the
 * host became ready.
 */
package base

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.core.Action2
import app.core.Waitable
import app.base.BaseFragment
import app.core.BuildConfig
import app.core.CrashReporter
import app.debug2.Localizer
import app.prompt.DisplayFlags
import app.prompt.Log2
import app.prompt.SystemContext
import res.R
import yo.lib.mp.model.StoreUtil

abstract class YoFragmentActivity<F : Fragment?>(private val asyncResources: Waitable) : FragmentActivity() {
  /**
   * -1 means there is no container: no fragment lookup, creation or back-press delegation. Only
   * the secondary constructor sets it.
   */
  private var fragmentContainerId = -1

  private var fragment:F? = null
  /**
   * Held because setupContent and createFragment may run long after onCreate; cleared once
   * restoreFragment commits a fragment.
   */
  private var savedState: Bundle? = null
  /**
   * True once the host-ready action has run; it gates onBeforeDestroy and onAfterDestroy.
   */
  private var stateReady = false
  private var destroyed = false
  private var immersiveEnabled = true

  protected var logTag: String? = this::class.simpleName

  init {
    Log2.info("YoFragmentActivity()")
    DisplayFlags.setEnabled(true)
  }

  constructor(asyncResources: Waitable, fragmentContainerId: Int): this(asyncResources) {
    this.fragmentContainerId = fragmentContainerId
  }

  protected abstract fun setupContent(savedInstanceState: Bundle?)

  protected open fun createFragment(savedInstanceState: Bundle?): F? {
    return null
  }

  protected fun onBeforeDestroy() {}

  protected fun onAfterDestroy() {}

  protected fun performBackPress() {
    finishOrBackPressed()
  }

  private fun finishOrBackPressed() {
    // On Android Q, a task root with an empty back stack finishes after its transition instead of
    // taking the default back handling.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && this.isTaskRoot && supportFragmentManager.backStackEntryCount == 0) {
      finishAfterTransition()
    } else
      super.onBackPressed()
  }

  private fun onHostReady() {
    Log2.info(javaClass.simpleName + ".onHostReady(): " + this.destroyed)
    // Resources may become ready after the activity was already destroyed.
    if (destroyed) return
    if (SystemContext.label != null) {
      showIncompatibleDialog()
      return
    }

    setupContent(savedState)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Assigning this single flag replaces any other system UI visibility flags on the decor
      // view.
      if (this.immersiveEnabled && !this.resources.getBoolean(R.bool.disable_immersive_page)) {
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
      }
    }
    if (fragmentContainerId != -1 && !this.isFinishing) {
      // A fragment kept by onCreate is reused; a new one is created only when the container is
      // empty.
      fragment = supportFragmentManager.findFragmentById(fragmentContainerId) as F?
      if (fragment == null) {
        restoreFragment()
      }
    }
  }

  private fun showIncompatibleDialog() {
    val builder = AlertDialog.Builder(this)
    val title = ":( " + SystemContext.label
    builder.setMessage(Localizer.translate("This version of the app is not compatible with your device.") + " " + Localizer.translate("Please, install YoWindow from Google Play."))
    builder.setTitle(title)
    builder.setPositiveButton(Localizer.translate("Open Google Play")) { dialog, which ->
      val intent = Intent("android.intent.action.VIEW")
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      intent.setData(Uri.parse(StoreUtil.getProductPageUrl()))
      startActivity(intent)
      finish()
    }
    // Each time the dialog is shown, a non-fatal exception is recorded.
    CrashReporter.recordException(RuntimeException("Resource NOT found dialog shown"))
    val alert = builder.create()
    // Any dismissal finishes the activity, and the store button also finishes it after opening the
    // product page.
    alert.setOnDismissListener { finish() }
    alert.show()
  }

  private fun restoreFragment() {
    // With the default createFragment returning null, nothing is committed and savedState is kept.
    fragment = createFragment(this.savedState) ?: return
    supportFragmentManager.beginTransaction()
      .replace(fragmentContainerId, fragment!!)
      .commit()
    savedState = null
  }

  override fun finish() {
    Log2.info(javaClass.simpleName + ".finish()")
    super.finish()
  }

  override fun onBackPressed() {
    // Before resources are ready there is no fragment to ask, so the press goes straight to
    // default handling.
    if (!isAsyncReady) {
      performBackPress();
      return
    }
    var f = if (fragmentContainerId == -1) null else supportFragmentManager.findFragmentById(fragmentContainerId) as? BaseFragment
    // Only a BaseFragment that returns true consumes the press; a null or non-BaseFragment falls
    // through.
    if (f?.handlesBackPress() == true) {
      return
    }
    performBackPress()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    this.savedState = savedInstanceState

    Log2.debug(javaClass.simpleName + ".onCreate()")

    val isAsyncReady = asyncResources.isReady()
    val fragment:Fragment? = if (fragmentContainerId == -1) null else supportFragmentManager.findFragmentById(fragmentContainerId)
    // by default remove (reset) fragment
    var canRestore = !(fragment is BaseFragment) || fragment.isRetainable
    if (fragment != null && (!isAsyncReady || !canRestore)) {
      Log2.info(javaClass.simpleName + ".onCreate(): removing current fragment")
      supportFragmentManager.beginTransaction()
        .remove(fragment)
        .commitAllowingStateLoss()
    }
    if (isAsyncReady && fragment != null) {
      @Suppress("UNCHECKED_CAST")
      this.fragment = fragment as F
    }

    // The check is needed because whenReady may fire after onDestroy.
    val hostReadyAction = Action2 {
      if (destroyed) return@Action2
      stateReady = true;
      onHostReady()
    }
    if (isAsyncReady) {
      // When resources are already ready, setup runs synchronously inside onCreate.
      hostReadyAction.run()
    } else {
      asyncResources.whenReady(hostReadyAction)
    }
  }

  val isAsyncReady: Boolean
    get() = this.asyncResources.isReady()

  override fun onDestroy() {
    if (debugLogging) Log2.info(javaClass.simpleName + ".onDestroy()")
    // A second destroy throws in debug builds and is ignored otherwise.
    if (this.destroyed) {
      if (BuildConfig.DEBUG) throw RuntimeException("Already destroyed")
      return
    }
    this.destroyed = true
    if (stateReady) this.onBeforeDestroy()
    super.onDestroy()
    if (stateReady) this.onAfterDestroy()
    this.fragment = null
  }

  override fun onPause() {
    if (debugLogging) Log2.info(javaClass.simpleName + ".onPause()")
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    if (debugLogging) Log2.info(javaClass.simpleName + ".onResume()")
  }

  override fun onStart() {
    super.onStart()
    if (debugLogging) Log2.info(javaClass.simpleName + ".onStart()")
  }

  override fun onStop() {
    if (debugLogging) Log2.info(javaClass.simpleName + ".onStop()")
    super.onStop()
  }

  companion object {
    private var debugLogging = false

    init {
      // Runs once, when the companion is first initialised, and enables AppCompat vector drawables
      // from resources for the whole process.
      androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }
  }
}
