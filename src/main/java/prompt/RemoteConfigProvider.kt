package prompt

import android.content.Context
import rs.lib.mp.task.Task2

/**
 * The remote config service the app reads its settings from: fetches, activates and reads the
 * values by key.
 */
interface RemoteConfigProvider {
    fun setDeveloperMode(value: Boolean)

    fun createFetchTask(cacheExpiration: Long): Task2

    fun getBoolean(key: String): Boolean

    fun getLong(key: String): Long

    fun activate()

    fun getString(key: String): String

    /**
     * Loads the in-app defaults from an XML resource.
     */
    fun createDefaultsTask(context: Context, xmlResourceId: Int): Task2
}
