package app.valdero.preview

import yf.PreviewComposer
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * How the photo editor previews a landscape: with its sky cut out where the landscape wants the
 * app's sky, else the whole photo.
 */
object LandscapeKinds {
    @JvmStatic
    fun getKind(info: LandscapeInfo): Int {
        return if (info.manifest.defaultView.wantSky) PreviewComposer.KIND_SKY else PreviewComposer.KIND_PHOTO
    }
}
