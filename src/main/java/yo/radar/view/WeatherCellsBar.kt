package yo.radar.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.state.WeatherCell

/**
 * The row of weather icons above the radar's time line: one cell per [WeatherCell], whose iconId is the
 * icon's drawable id (0 draws nothing); the active cell is the one that holds "now". Until the
 * controller lays the cells out, they share the bar's width.
 */
class WeatherCellsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {
    var cells: List<WeatherCell> = emptyList()
        private set
    private var cellWidth = 0
    var cellSpacing = 0

    fun setWeatherCells(cells: List<WeatherCell>) {
        this.cells = cells
        update()
    }

    fun setCellWidth(width: Int) {
        cellWidth = width
    }

    fun update() {
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, if (cells.isEmpty()) 0 else stride(width) - cellSpacing)
    }

    /** The cell width with its gap: as the controller laid it out, else the width shared out. */
    private fun stride(width: Int): Int = if (cellWidth > 0 || cells.isEmpty()) cellWidth else width / cells.size

    override fun onDraw(canvas: Canvas) {
        val stride = stride(width)
        val size = stride - cellSpacing
        if (size <= 0) return
        for (i in cells.indices) {
            val cell = cells[i]
            if (cell.isZero() || !cell.enabled) continue
            val icon = ContextCompat.getDrawable(context, cell.iconId) ?: continue
            val left = i * stride + cellSpacing / 2
            icon.setBounds(left, 0, left + size, size)
            icon.alpha = if (cell.active) 255 else 160
            icon.draw(canvas)
        }
    }
}
