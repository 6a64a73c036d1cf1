package defaultlocation

import android.content.Context
import android.location.LocationManager
import android.os.Build
import androidlocation.PureAndroidLocationMonitor

/**
 * The default location service: the platform's fused provider where the device has it (API 31
 * and later), else the network and GPS providers.
 */
class DefaultLocationMonitor(context: Context) : PureAndroidLocationMonitor(context) {
    override fun provider(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager.allProviders.contains(LocationManager.FUSED_PROVIDER)) {
            return LocationManager.FUSED_PROVIDER
        }
        return super.provider()
    }
}
