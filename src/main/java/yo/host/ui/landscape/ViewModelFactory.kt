package yo.host.ui.landscape

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.landscape.organizer2.LandscapeUiViewModelFactory
import app.organizer.LandscapeOrganizerViewModel

class ViewModelFactory : ViewModelProvider.Factory {

    /**
     * Creates a new instance of the given `Class`.
     *
     *
     *
     * @param modelClass a `Class` whose instance is requested
     *
     * @param <T>        The type parameter for the ViewModel.
     *
     * @return a newly created ViewModel
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The when branch matches exact Class equality, so subclasses of
        // LandscapeOrganizerViewModel fall through to the else branch.
        return when (modelClass) {
            LandscapeOrganizerViewModel::class.java -> {
                LandscapeUiViewModelFactory.instance.create(modelClass)
            }

            else -> {
                // Every other ViewModel must have a public no-argument constructor; otherwise
                // getConstructor throws NoSuchMethodException.
                modelClass.getConstructor().newInstance()
            }
        }
    }

    companion object {
        /**
         * Created once, when the class is first used.
         */
        private val instance: ViewModelFactory = ViewModelFactory()

        fun getInstance() = instance
    }

}
