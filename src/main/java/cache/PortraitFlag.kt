package cache

import android.content.Context
import android.content.res.Configuration
import app.activity2.Flag

/**
 * Whether the screen stands in portrait now, read from the context's configuration on each call.
 */
class PortraitFlag(private val context: Context) : Flag() {
    override fun evaluate(): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}
