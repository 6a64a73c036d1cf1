package landscape.cover

import android.content.Context
import android.content.res.Configuration
import settings.AppSettings
import app.res.Dimens
import utils.ScreenUtils
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object CoverSizeCalculator {
    // Cell width for the total space: a whole number of cells plus at most a quarter of one more
    private fun calcCellSize(total: Int, count: Int): Int {
        // With a cell size of 3.6, the result is total / 3.25. With 3.9 it is total / 4.25, so the
        // extra share never passes a quarter cell.
        val minExtension = 0.25f
        val maxExtension = 1 - minExtension
        val totalFloat = total.toFloat()
        val cellSize = totalFloat / count
        val intSize = floor(cellSize)
        // This is the part of the cell count past its integer part. It chooses between keeping a
        // partial quarter and rounding up to the next whole cell plus a quarter.
        val fractionSize = cellSize % 1
        var cells = min(fractionSize, minExtension) + intSize
        var result = (totalFloat / cells).roundToInt()

        // The count is only rounded up when the fraction is above 0.75. A fraction between 0.25
        // and 0.75 is clamped down to a quarter.
        if (fractionSize > maxExtension) {
            cells = intSize + 1 + minExtension
            result = (totalFloat / cells).roundToInt()
        }
        return result
    }

    fun getCoverWidth(context: Context): Int {
        val minWidth = context.resources.getDimension(Dimens.coverMinWidth).roundToInt()

        // screen size
        val size = ScreenUtils.screenSize(context)
        val screenW = max(size[0], size[1])

        // margins
        val padding = context.resources.getDimensionPixelSize(Dimens.coverMargin) * 2

        // calculate cover width
        val width = if (AppSettings.DeviceType.isTablet()) {
            // In tablet landscape, the first screen dimension is used as is. In every other case
            // the longer side is used.
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {

                // current screen width on tablets
                val screenW0 = size[0]

                // for tablets
                calcCellSize(screenW0 - padding, minWidth)
            } else {
                calcCellSize(screenW - padding, minWidth)
            }
        } else {
            calcCellSize(screenW - padding, minWidth)
        }

        return width
    }

    /**
     * Number of covers that fit along the longer screen side
     */
    fun getColumnCount(context: Context): Int {
        val coverWidth = getCoverWidth(context)

        // screen size
        val size = ScreenUtils.screenSize(context)
        val screenW = max(size[0], size[1])
        // Integer division drops any partial column. The count is zero when the cover is wider
        // than the longer side.
        return screenW / coverWidth
    }
}
