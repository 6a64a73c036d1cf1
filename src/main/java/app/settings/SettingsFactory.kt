package app.settings

import android.content.Context
import app.core.AppHolder

/**
 * Opens the settings file of the application; the application must be set in AppHolder first.
 */
object SettingsFactory {
    private const val FILE_NAME = "settings"

    fun create(): Settings {
        return Settings(AppHolder.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE))
    }
}
