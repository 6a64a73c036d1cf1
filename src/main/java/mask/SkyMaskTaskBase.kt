package mask

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import kotlin.math.ceil

/**
 * Works out the sky mask of a landscape from its sky line. The mask is the landscape's size times
 * [scale], opaque where the sky is and clear elsewhere, as a photo landscape's mask is (the photo
 * is cut away where the mask is opaque). A subclass hands the sky line on in doStart with
 * [setSegments], which draws the mask and finishes the task.
 */
abstract class SkyMaskTaskBase(private val landscapeId: String) : Task2() {
    var scale = 1f

    /**
     * The mask, once the task has finished.
     */
    var mask: Bitmap? = null
        private set

    private var width = 0
    private var height = 0

    /**
     * Reads the landscape's size from its manifest; an unknown landscape ends the task with an
     * error.
     */
    override fun doStart() {
        val manifest = LandscapeInfoCollection.get(landscapeId)?.manifest?.defaultView
        if (manifest == null || manifest.width <= 0 || manifest.height <= 0) {
            errorFinish(RsError("error", "Landscape size unknown, id=$landscapeId"))
            return
        }
        width = ceil(manifest.width * scale).toInt()
        height = ceil(manifest.height * scale).toInt()
    }

    /**
     * Each segment marks the sky from the top of the mask down to its height over its x range.
     */
    fun setSegments(segments: List<Segment>) {
        if (isFinished) return
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.color = Color.WHITE
        for (s in segments) {
            canvas.drawRect(s.start * scale, 0f, s.end * scale, s.height * scale, paint)
        }
        mask = bitmap
        done()
    }
}
