package app.prompt

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.preference.PreferenceManager
import app.core.AppHolder
import app.core.BuildConfig
import network.NetworkMonitor
import app.nativelib.NativeLibraryLoader
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers

/**
 * Single process-wide instance; created only through initialize, which must run on the thread that
 * will own taskRunner, since init registers the current thread as the main controller.
 */
class SystemContext private constructor(
    application: Application,
) {
    private val mainHandler: Handler = Handler(application.mainLooper)
    val taskRunner: HandlerThreadController = HandlerThreadController(mainHandler)
    val context: Context = application

    /**
     * Order matters: the controller is registered and made main before AppHolder sees the
     * application, so code reached from there can already check the owner thread.
     */
    init {
        // Register the main-thread controller for the current thread.
        ThreadControllers.register(taskRunner, Thread.currentThread())
        ThreadControllers.mainThreadController = taskRunner
        AppHolder.application = application
    }

    val handler: Handler
        get() = mainHandler

    val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    fun isCurrentThread(): Boolean = taskRunner.isOwnerThread()

    /**
     * Throws when called from any thread other than the one that ran initialize.
     */
    fun ensureThread() {
        if (!isCurrentThread()) {
            throw IllegalThreadStateException()
        }
    }

    val isReady: Boolean
        get() = NetworkMonitor.isOnline()

    companion object {
        private var instance: SystemContext? = null
        @JvmField
        var label: String? = null
        @JvmField
        var fallback: Boolean = false

        /**
         * The name of a resource the app failed to load at start, or null when all loaded.
         */
        @JvmField
        var failedToLoadResources: String? = null

        /**
         * A limited build (BuildConfig.limitedBuild): it offers no weather reports from the user.
         */
        @JvmStatic
        val isRestrictedBuild: Boolean
            get() = BuildConfig.limitedBuild

        /**
         * Set when the device may not send weather reports from the user; nothing in the app
         * marks a device so yet.
         */
        @JvmField
        var isRestrictedDevice: Boolean = false
        
        // Runs once when the companion is first touched; a failed native load leaves fallback true
        // instead of throwing.
        init {
            if (!NativeLibraryLoader.tryLoadLibrary()) {
                fallback = true
            }
        }

        @JvmStatic
        fun getInstance(): SystemContext {
            return instance
                ?: throw RuntimeException("RsSystemContext is not initialized. Call RsSystemContext.initialize(Context) in main Activity.onCreate()")
        }

        @JvmStatic
        fun initialize(application: Application) {
            // A second call only logs and keeps the first instance, so a later Application
            // argument is ignored.
            if (instance != null) {
                Log2.warn("RsSystemContext() called for the second time")
                return
            }
            val context = SystemContext(application)
            // instance is set before DisplayFlags.setup, so getInstance already works inside that
            // call.
            instance = context
            DisplayFlags.setup(application)
        }
    }

}
