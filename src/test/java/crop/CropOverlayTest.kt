package crop

import android.graphics.Bitmap
import android.graphics.Rect
import app.core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.Point2
import yo.valdero.core.editor.EditorLayout

/**
 * The crop screen's frame: the crop is the frame's inside (the bottom strip left for the button),
 * the photo is fitted into it from the top, and the room the photo leaves below is the preferred
 * size; a phone held sideways takes the frame's whole inside less a fixed offset instead.
 */
@RunWith(RobolectricTestRunner::class)
class CropOverlayTest {
    @Test
    fun theCropIsTheFramesInsideAndThePhotoLeavesRoomBelow() {
        val context = RuntimeEnvironment.getApplication()
        AppHolder.application = context
        val layout = EditorLayout(10, 40, Point2(200f, 300f))
        val bounds = Rect(0, 0, 200, 300)
        // a 3:2 photo fitted into the 180 x 250 inside is 180 x 120 high
        val portrait = CropOverlay(context, layout, 1, Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888), bounds)
        assertEquals(Rect(10, 10, 190, 260), portrait.cropRect)
        assertEquals(180f, portrait.preferredSize.x)
        assertEquals(130f, portrait.preferredSize.y)

        val sideways = CropOverlay(context, layout, 2, Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888), bounds)
        val offset = 54.85f * context.resources.displayMetrics.density
        assertEquals(300f - 10f - 40f - offset, sideways.preferredSize.y, 0.01f)
    }
}
