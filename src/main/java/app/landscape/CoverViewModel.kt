package app.landscape

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import app.organizer.LandscapeViewItem
import landscape.cover.CoverImageLoader
import rs.lib.mp.event.ObservableValue
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The landscape card's cover: loads the landscape's photo through CoverImageLoader and tells
 * whether it is loading and whether it was loaded; the header's author line and its bottom-right
 * (night view) icon.
 */
class CoverViewModel : ViewModel() {
    private val loader = CoverImageLoader()
    private val coverLoading = ObservableValue(false)
    private val coverLoaded = ObservableValue(false)
    private var item: LandscapeViewItem? = null

    val coverBitmap = ObservableValue<Bitmap?>(null)

    /** The author line; the model holds no author, so it stays empty and the line hidden. */
    val authorText = ObservableValue<String?>(null)
    val bottomIconVisible = ObservableValue(false)

    init {
        loader.loading.add { loading: Boolean -> coverLoading.value = loading }
        loader.coverBitmap.add { bitmap: Bitmap? ->
            coverBitmap.value = bitmap
            coverLoaded.value = bitmap != null
        }
    }

    fun getCoverLoading(): ObservableValue<Boolean> = coverLoading

    fun getCoverLoaded(): ObservableValue<Boolean> = coverLoaded

    fun setLandscapeItem(item: LandscapeViewItem) {
        this.item = item
        bottomIconVisible.value = item.hasNightView
        loadCover()
    }

    fun loadCover() {
        loader.loadPhoto(checkNotNull(item))
    }

    /** The manifest arrived: the cover of a landscape read from its file can be loaded now. */
    fun updateInfo(info: LandscapeInfo) {
        val item = this.item ?: return
        item.landscapeInfo = info
        if (!coverLoaded.value) loadCover()
    }

    /** The author line is never shown (see authorText), so a click has nothing to open. */
    fun onAuthorClick() {
    }

    override fun onCleared() {
        loader.dispose()
        super.onCleared()
    }
}
