package app.core

import android.app.Application
import android.content.Context
import android.os.Handler

/**
 * The application must be assigned before context or the main handler is read.
 */
object AppHolder {
    lateinit var application: Application

    val context: Context
        @JvmName("applicationContext")
        get() = application

    @JvmStatic
    fun getContext(): Context = application

    /**
     * Created lazily, so application must be set first.
     */
    private val handler by lazy {
        Handler(application.mainLooper)
    }

    fun getMainHandler(): Handler = handler

    /**
     * The holder itself, for callers that reach it as a singleton instance.
     */
    @JvmStatic
    val instance: AppHolder
        get() = this
}
