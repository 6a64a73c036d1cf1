/*
 * Implements RemoteConfigProvider on Firebase Remote Config. The Firebase instance is created
 * lazily on first use, after FirebaseApp is initialized with the app context, and reads,
 * activation and settings go straight to it. Fetching and loading defaults are handed to FetchTask
 * and DefaultsTask, which get the Firebase instance themselves.
 */
package app.remoteconfig

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import prompt.RemoteConfigProvider
import app.prompt.SystemContext
import rs.lib.mp.task.Task2

class FirebaseRemoteConfigProvider: RemoteConfigProvider {
    /**
     * lazy with the default synchronized mode, so ConfigInitializer runs once even when first
     * accessed from several threads.
     */
    private val configLazy = lazy(ConfigInitializer)

    private object ConfigInitializer: () -> FirebaseRemoteConfig {
        override fun invoke(): FirebaseRemoteConfig {
            FirebaseApp.initializeApp(SystemContext.getInstance().context)
            return FirebaseRemoteConfig.getInstance()
        }
    }

    private
    val config: FirebaseRemoteConfig
        get() = configLazy.value

    /**
     * The minimum fetch interval becomes 0 seconds, so client-side throttling no longer spaces out
     * fetches.
     */
    override fun setDeveloperMode(value: Boolean) {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
          .setMinimumFetchIntervalInSeconds(0)
          .build()
        config.setConfigSettingsAsync(configSettings)
    }

    override fun createFetchTask(cacheExpiration: Long): Task2 {
        return FetchTask(cacheExpiration)
    }

    override fun getBoolean(key: String): Boolean {
        return config.getBoolean(key)
    }

    override fun getLong(key: String): Long {
        return config.getLong(key)
    }

    override fun activate() {
        config.activate()
    }

    override fun getString(key: String): String {
        return config.getString(key)
    }

    override fun createDefaultsTask(context: Context, xmlResourceId: Int): Task2 {
        return DefaultsTask(xmlResourceId)
    }
}
