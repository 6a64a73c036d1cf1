package app.main

import android.content.Context
import android.content.Intent
import app.services.AppServices
import stream.createShareBundle
import stream.createShareIntent
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Intents that share a landscape with other apps.
 */
object ShareIntents {
    /**
     * The chooser that sends the landscape's file, through the app's file provider.
     */
    @JvmStatic
    fun create(context: Context, landscapeInfo: LandscapeInfo): Intent {
        return createShareIntent(createShareBundle(context, landscapeInfo, AppServices.fileProviderAuthority))
    }
}
