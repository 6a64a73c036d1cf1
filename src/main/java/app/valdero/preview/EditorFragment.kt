package app.valdero.preview

import android.os.Bundle

/**
 * A screen of the photo editor that shows the photo: the crop, the horizon level or the sky's
 * edge, as its arguments' mode names it.
 */
class EditorFragment : PreviewFragment("EditorFragment") {

    override fun onCreate(savedInstanceState: Bundle?) {
        mode = Mode.valueOf(requireArguments().getString(ARG_MODE, Mode.MODE_CROP.name))
        super.onCreate(savedInstanceState)
    }

    /**
     * The data stands for a saved landscape; a picture the user picked is not bound yet.
     */
    override fun isPhotoDataBound(): Boolean = photoData?.hasSource() == false

    override fun saveLandscape() {
        saveLandscape(true)
    }

    companion object {
        private const val ARG_MODE = "arg_mode"

        @JvmStatic
        fun create(mode: Mode, saveOnExit: Boolean): EditorFragment {
            val fragment = EditorFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_MODE, mode.name)
                putBoolean("arg_save_on_exit", saveOnExit)
            }
            return fragment
        }
    }
}
