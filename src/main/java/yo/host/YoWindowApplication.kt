package yo.host

import android.app.Application
import android.content.res.Configuration
import app.host2.HostApp

/**
 * The app's process: starts the host when the process starts, and hands configuration changes on
 * to it; marks the host shutting down when the process ends.
 */
class YoWindowApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        HostApp.start(this)
    }

    override fun onTerminate() {
        HostApp.getInstance().onTerminate()
        super.onTerminate()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        HostApp.getInstance().onConfigurationChanged(newConfig)
    }
}
