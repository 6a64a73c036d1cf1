package app.valdero.preview

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.debug2.Localizer
import hg.PhotoData
import yo.app.R
import yo.valdero.ui.view.BottomBarButton
import yo.valdero.ui.view.SkyEraserView

/**
 * The sky editor: the photo with its sky mask over it. A finger erases the photo's sky, which the
 * app's sky then takes, or restores the photo, as the bar's Erase and Restore choose. Done keeps
 * the mask and saves the landscape.
 */
class SkyEditorFragment : ValdeRoBaseFragment("SkyEditorFragment") {
    private lateinit var eraserView: SkyEraserView

    override fun getTitle(): String = Localizer.translate("Erase the sky")

    /**
     * The data stands for a saved landscape; a picture the user picked is not bound yet.
     */
    override fun isPhotoDataBound(): Boolean = photoData?.hasSource() == false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sky_editor_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        eraserView = view.findViewById(R.id.sky_eraser_view)
        eraserView.onMaskChanged = { onMaskChanged() }
        val erase = view.findViewById<BottomBarButton>(R.id.erase_button)
        val restore = view.findViewById<BottomBarButton>(R.id.restore_button)
        erase.setCaption(Localizer.translate("Erase"))
        restore.setCaption(Localizer.translate("Restore"))
        fun choose(restoring: Boolean) {
            eraserView.restoring = restoring
            erase.isSelected = !restoring
            restore.isSelected = restoring
        }
        erase.setOnClickListener { choose(false) }
        restore.setOnClickListener { choose(true) }
        choose(false)
        val done = view.findViewById<Button>(R.id.button)
        done.text = Localizer.doneLabel
        done.setOnClickListener { onDone() }
        super.onViewCreated(view, savedInstanceState)
        // the bar's Done ends the edit; the toolbar offers no Next
        setHasOptionsMenu(false)
    }

    override fun onPhotoDataLoaded(data: PhotoData) {
        super.onPhotoDataLoaded(data)
        val photo = data.photo ?: return
        val mask = data.mask
        // a photo that keeps its own sky has no mask: none of it is sky yet
        if (mask == null || !mask.isMutable) {
            data.mask = mask?.copy(Bitmap.Config.ARGB_8888, true)
                ?: Bitmap.createBitmap(photo.width, photo.height, Bitmap.Config.ARGB_8888)
            mask?.recycle()
        }
        eraserView.setImages(photo, checkNotNull(data.mask))
    }

    /**
     * The landscape now has a sky of its own making: it wants the app's sky behind the photo.
     */
    private fun onMaskChanged() {
        model.isDirty = true
        val info = landscapeInfo
        if (info.manifest.defaultView.wantSky) return
        val manifest = info.manifest.copy()
        manifest.defaultView.wantSky = true
        info.manifest = manifest
    }

    private fun onDone() {
        if (photoData == null) return
        if (model.isDirty) saveLandscape(true)
        finishEdit(false)
    }
}
