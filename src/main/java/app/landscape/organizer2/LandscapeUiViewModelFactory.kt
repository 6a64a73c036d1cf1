/*
 * Supplies one shared ViewModelProvider factory that can build only LandscapeOrganizerViewModel.
 * Before returning the model, it fills the browse flag from a platform and intent check, and the
 * portrait flag and permission checker from AppServices.
 */
package app.landscape.organizer2

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.compat.ActivityIntents
import app.compat.DeviceUtils
import app.core.AppHolder
import app.organizer.LandscapeOrganizerViewModel
import app.services.AppServices

class LandscapeUiViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class throws an Error, not an exception, whose message names that
        // class.
        if (modelClass != LandscapeOrganizerViewModel::class.java) {
            throw Error("Not implemented for ${modelClass.name}")
        }
        val viewModel = modelClass.getConstructor().newInstance() as LandscapeOrganizerViewModel
        // Browse is enabled only on KitKat or later and only when some installed app can handle
        // the open-file intent.
        viewModel.isBrowseEnabled =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                DeviceUtils.canHandleIntent(AppHolder.application, ActivityIntents.getOpenFileIntent())
        viewModel.portraitFlag = AppServices.portraitFlag
        viewModel.permissionApi = AppServices.permissionChecker
        return viewModel as T
    }

    companion object {
        /**
         * Created on the first read of instance; Kotlin's default lazy is synchronized, so every
         * caller gets the same factory.
         */
        private val lazyInstance = lazy { LandscapeUiViewModelFactory() }
        val instance: ViewModelProvider.Factory
            get() = lazyInstance.value
    }
}
