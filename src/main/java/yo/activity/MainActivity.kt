/*
 * Hosts the app's single-fragment screen and routes lifecycle, key, touch, permission and intent
 * events to the current fragment or to Signal subscribers. doBeforeCreate runs first and checks
 * whether this instance is the task root. If it is not, the instance marks itself redirecting, and
 * unless an alarm launched it, it finishes and relaunches in a fresh task, with createFragment
 * then returning null. A root instance picks its start fragment: the TV root, location onboarding
 * or the main screen. An alarm launch turns the screen on over the lock screen and holds a wake
 * lock until releaseAlarmWakeLock or doDestroy. Companion counters shared by all instances catch a
 * wake lock still held when the last instance is destroyed.
 */
package yo.activity

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MotionEvent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import app.base.BaseActivity
import app.compat.ActivityIntents
import app.core.AnalyticsFacade
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.host2.HostApp
import app.main.AlarmFragment
import app.main.ConfigurationChangeEvent
import app.main.MainFragment
import app.permission.LocationPermissions
import app.permission.ui.PermissionUiController
import app.prompt.DisplayFlags
import app.prompt.Log2
import app.remoteconfig.RemoteConfigController
import app.check.Assertions
import settings.AppSettings
import input.KeyInputEvent
import onboarding.OnboardingController
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.RsKeyEvent
import ui.dismissKeyguard
import ui.hideWhenLocked
import ui.restoreKeyguard
import ui.showWhenLocked
import ui.turnScreenOff
import ui.turnScreenOn
import wakelock.FullWakeLockHolder
import yo.app.R
import yo.lib.mp.model.options.GeneralSettings
import yo.tv.TvRootFragment

class MainActivity : BaseActivity<Fragment>(HostApp.getInstance().modelLoader, R.id.dock) {

    /**
     * Dispatched from onConfigurationChanged with the new configuration.
     */
    @JvmField
    var configChanges = Signal<ConfigurationChangeEvent?>()
    private var resumeEvents = Signal<Any?>()
    private var pauseEvents = Signal<Any?>()
    @JvmField
    var keyEvents = Signal<RsKeyEvent>()

    private var destroyed = false
    private var redirecting = false
    /**
     * Starts true so that the first onResume passes its guard and dispatches resumeEvents.
     */
    private var paused = true
    private val wakeLock = FullWakeLockHolder
    private var onboarding: OnboardingController? = null
    private val permissionHelper = PermissionUiController(this)

    init {
        restoreFragmentOnCreate = false
    }

    /**
     * The TV theme is set here, before doCreate inflates the layout, so it applies to the inflated
     * views.
     */
    protected override fun doBeforeCreate(bundle: Bundle?) {
       if (DisplayFlags.isTv) {
           setTheme(R.style.YoTvTheme)
       }
        handleIntent(getIntent())
        val isRoot = isTaskRoot
        val alarmTriggered = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" == this.getIntent().action
        // A non-root alarm launch only marks redirecting and returns, so it neither relaunches nor
        // takes the wake lock.
        if (!isRoot) {
            redirecting = true
            if (!alarmTriggered) {
                // Not the task root: finish and relaunch as a fresh task
                Log2.log("MainActivity.doBeforeCreate(): + ${this.getIntent()}")
                Log2.log("MainActivity.doBeforeCreate(): finishing ... ")
                val data: Uri? = this.getIntent().getData()
                if (data != null) {
                    try {
                        // If the grant fails, the error is recorded and the relaunch still goes
                        // ahead.
                        grantUriPermission(this.getPackageName(), data, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        CrashReporter.recordException(e)
                    }

                }
                finish()
                val intent = Intent(this, MainActivity::class.java)
                // NEW_TASK with CLEAR_TASK empties the task, so the relaunched instance is its
                // root and passes the check on its next doBeforeCreate.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // Only extras are carried over, because the new intent gets no action or data
                // here.
                ActivityIntents.copyExtras(this.getIntent(), intent)
                this.startActivity(intent)
            }
            return
        }
        // Cleared only by a root instance. doDestroy sets it back unless the instance was
        // redirecting.
        firstInstance = false
        if (alarmTriggered) {
            acquireAlarmWakeLock()
        }
    }

    protected override fun doCreate(bundle: Bundle?) {
        this.setContentView(R.layout.main_activity)
        Log2.debug("MainActivity", "doCreate: ourInstanceCounter=$instanceCounter")
        // Shared by all instances and decremented in doDestroy, so it counts the instances that
        // are still alive.
        instanceCounter++
        if (BuildConfig.isInternalBuild && this.getIntent().getBooleanExtra("TESTER_DC_ENABLED", false)) {
            Log2.info("MainActivity", "doCreate: TESTER_DC_ENABLED!")
            BuildConfig.developerMode = true
            Log2.developerMode = true
        }
    }

    protected override fun createFragment(bundle: Bundle?): Fragment? {
        // A redirecting instance is already finishing, so it gets no fragment.
        if (redirecting) return null
        val fragment = createStartFragment()
        Logger.log("MainActivity", "doCreateFragment: $fragment")
        return fragment
    }

    protected override fun doDestroy() {
        Log2.info("MainActivity", "doDestroy: ourInstanceCounter=$instanceCounter")
        instanceCounter--
        if (wakeLock.isHeld()) {
            wakeLock.releaseWakeLock()
        }
        // For example, with one live instance the counter drops to 0. If the lock is still held
        // after the release above, debug builds throw and other builds record a non-fatal error.
        if (instanceCounter == 0 && wakeLock.isHeld()) {
            // raise exception in debug mode, otherwise report non-fatal crash
            if (BuildConfig.isDebug) {
                throw IllegalStateException("Wake lock NOT released")
            } else {
                val e: Throwable = IllegalStateException("Wake lock NOT released")
                CrashReporter.recordException(e)
            }
        }
        destroyed = true
        if (!redirecting) {
            firstInstance = true
        }
        // Disposes any onboarding that never reached onFinished.
        releaseOnboarding()
    }

    @Suppress("DEPRECATION")
    fun acquireAlarmWakeLock() {
        turnScreenOn()
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        showWhenLocked()
        dismissKeyguard()
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        wakeLock.requestWakeLock()
    }

    fun getOnboarding() = onboarding
    fun getPermissionHelper() = permissionHelper
    private val homeScreen: AlarmFragment?
        get() {
            // Returns null once destroyed, so late callbacks do not reach a fragment from a
            // finished activity.
            if (destroyed) return null
            return currentFragment as AlarmFragment?
        }

    private fun openMainFragment() {
        val mainFragment = MainFragment()
        replaceFragment(mainFragment)
    }

    /**
     * For example, a phone on API 30 with location permission missing, the setting on, onboarding
     * unseen and no fixed home starts onboarding. With any one of these conditions false, it
     * starts MainFragment instead.
     */
    private fun createStartFragment(): Fragment {
        if (DisplayFlags.isTv) {
            return TvRootFragment()
        }

        val settings = HostApp.getInstance().settings
        val locationManager = HostApp.getInstance().model.locationManager
        val showLocationOnboarding = !GeneralSettings.isLocationOnboardingSeen()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !LocationPermissions.hasLocationPermission())
                && AppSettings.isMobile()
                && settings.getBoolean("location_onboarding")
                && locationManager.fixedHomeId == null

        if (!locationManager.isFixedHomeDefined && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && RemoteConfigController.permissionsFlag.isEnabled()
        ) {
            // This only logs analytics and does not affect which fragment is chosen.
            AnalyticsFacade.logEvent("onboarding_perms_rcd", null)
        }

        if (showLocationOnboarding) {
            val onboarding = OnboardingController(this)
            Assertions.assertFalse(onboarding.isStarted(), "Already started")

            // The Boolean result is ignored. Finishing always swaps in MainFragment and then
            // disposes the controller.
            onboarding.onFinished.add { aBoolean ->
                openMainFragment()
                releaseOnboarding()
            }

            val fragment = onboarding.getFragment()
            this.onboarding = onboarding

            // Marked as seen before start, so onboarding is offered at most once, even if it is
            // interrupted.
            GeneralSettings.setLocationOnboardingSeen(true)
            onboarding.start()
            return fragment
        } else {
            return MainFragment()
        }
    }

    private fun releaseOnboarding() {
        onboarding?.dispose()
        onboarding = null
    }

    val isWakeLockHeld: Boolean
        get() = wakeLock.isHeld()
    val isPaused: Boolean
        get() = paused

    fun releaseAlarmWakeLock() {
        Log2.log(this.toString() + ".releaseAlarmWakeLock()")
        turnScreenOff()
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideWhenLocked()
        restoreKeyguard()
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        wakeLock.releaseWakeLock()
    }

    protected override fun onActivityResult(i: Int, i2: Int, intent: Intent?) {
        super.onActivityResult(i, i2, intent)
        Log2.log("MainActivity.onActivityResult(), requestCode=$i")
        // the app update's flow (request 18) is started from the activity, and its result is the main screen's
        if (i == 18) currentFragment?.onActivityResult(i, i2, intent)
    }

    /**
     * Handlers are checked in order: onboarding may consume the press first, and with no fragment
     * the press is ignored. An active alarm on the main screen swallows it, and while paused the
     * activity finishes instead of going through the base handling.
     */
    override fun onBackPressed() {
        var stop = false
        if (onboarding?.onBackPressed() == true) {
            return
        }
        if (currentFragment == null) {
            return
        }
        if (currentFragment is MainFragment && (homeScreen?.isAlarmActive == true)) {
            stop = true
        }
        if (stop) {
            return
        }
        if (paused) {
            finish()
            return
        }
        super.onBackPressed()
    }

    override fun handleBackPress() {
        // MainFragment gets the first chance, and true means it consumed the press.
        if ((currentFragment as? MainFragment)?.handleBackPressed() == true) return
        super.handleBackPress()
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        configChanges.dispatch(ConfigurationChangeEvent(configuration))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // a dismissed alarm keeps the screen on while it is touched (MainAlarmController's wake timer)
        (currentFragment as? MainFragment)?.lastTouchTime = System.currentTimeMillis()
        return super.dispatchTouchEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Subscribers get the event with its down time, and the base handling still decides the
        // return value.
        keyEvents.dispatch(KeyInputEvent(event, event.getDownTime()))
        return super.onKeyDown(keyCode, event)
    }

    protected override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent is forwarded only when the current fragment is an AlarmFragment that is
        // attached to an activity.
        if (currentFragment != null) {
            if (currentFragment is AlarmFragment) {
                if ((homeScreen as? AlarmFragment)?.getActivity() != null) {
                    homeScreen?.onAlarmIntent(intent)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // paused is set before the dispatch, so listeners see isPaused as true.
        paused = true
        pauseEvents.dispatch(null)
    }

    override fun onPostResume() {
        super.onPostResume()
        if (currentFragment != null) {
            if (currentFragment is AlarmFragment) {
                // This runs on every post-resume while an alarm fragment is shown.
                homeScreen?.onAlarmDismissed()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The helper consumes results only for request codes it registered, and the base class
        // gets the others.
        if (permissionHelper.hasRequestCallback(requestCode)) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    protected override fun onRestart() {
        super.onRestart()
        Log2.log("MainActivity.onRestart()")
    }

    protected override fun onResume() {
        super.onResume()
        // This makes resumeEvents fire once for each pause and resume pair, even if onResume
        // repeats.
        if (!paused) {
            return
        }
        paused = false
        resumeEvents.dispatch(null)
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (currentFragment is AlarmFragment) {
            // Window focus changes are passed to the alarm fragment as true or false.
            homeScreen?.onAlarmPrompt(hasFocus)
        }
    }


    private fun handleIntent(intent: Intent?) {
    }

    companion object {
        init {
            // Runs once when the class loads, before any instance is created.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        /**
         * These are shared by all MainActivity instances for as long as the process lives.
         */
        private var instanceCounter = 0
        private var firstInstance = true
    }
}
