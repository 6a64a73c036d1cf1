package fg

import hg.PhotoData
import java.util.function.Consumer

/**
 * The photo editor's activity as its screens see it: it holds the edited [PhotoData] and loads
 * its bitmaps on request.
 */
interface ValdeRoDataHolder {
    fun getPhotoData(): PhotoData?

    /**
     * Loads the photo (and the mask, where the landscape has one); [callback] gets the data once
     * the load ends.
     */
    fun loadPhotoData(flags: Int, isBound: Boolean, callback: Consumer<PhotoData>)
}
