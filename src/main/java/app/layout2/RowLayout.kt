/*
 * Lines display objects up side by side as a row and reports the resulting size. The order is
 * mirrored when reversed is set and the localizer reports right-to-left. layout makes one pass
 * that sets each x and measures the tallest child, then sizes the box from the constraints or the
 * content. It aligns every child on the cross axis, then shifts the children by the main alignment
 * when the content is narrower than the box. The setters dispatch changeEvent only on a real
 * change, and setPadding goes through the four single setters, so it can dispatch up to four
 * times.
 */
package app.layout2

import app.debug2.Localizer
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class RowLayout : LayoutItem {
	@JvmField
	var reversed = false
	private var paddingTop = 0f
	private var paddingStart = 0f
	private var paddingEnd = 0f
	private var paddingBottom = 0f
	private val cacheEnabled = false
	private var spacing = 0f
	private val changeEvent = Signal<Any>()
	private val items = ArrayList<DisplayObject>()
	private var crossAlignment = CROSS_ALIGNMENT_TOP
	private var mainAlignment = MAIN_ALIGN_START
	private val visibleOnly = true
	// fixed width for children; ignored when negative
	private val startX = -1f
	private val minCrossSize = -1f
	private val cacheLimit = 6
	private var positionCache: MutableMap<Int, Float> = LinkedHashMap()

	override fun layout(children: ArrayList<DisplayObject>, constraints: LayoutConstraints?, metrics: LayoutMetrics?): LayoutMetrics {
		val rLeft = reversed && Localizer.rightToLeft
		// Sign of every step along x: 1 walks right from startX and -1 walks left.
		val dir = if (rLeft) -1f else 1f

		val startX = constraints?.x ?: 0f
		val y = constraints?.y ?: 0f
		val minWidth = constraints?.minWidth ?: 0f
		val minHeight = constraints?.minHeight ?: 0f
		val maxHeight = constraints?.maxHeight ?: Float.POSITIVE_INFINITY
		val maxWidth = constraints?.maxWidth ?: Float.POSITIVE_INFINITY
		var height = constraints?.height ?: Float.NaN
		var width = constraints?.width ?: Float.NaN

		val items = items
		items.clear()

		var crossSize = (if (visibleOnly) minCrossSize else 0f)
		var x = this.paddingStart * dir + startX
		val n = children.size
		for (i in 0 until n) {
			val child = children.get(i)
			val w = DisplayUtil.getWidthOf(child)
			// When walking left, x marks a child's right edge, so the child's width is subtracted
			// to get its left x.
			child.x = floor(x).let {
				if (rLeft) it - w else it
			}
			if (visibleOnly) {
				if (cacheEnabled) {
					if ((positionCache.get(i) as Float).isNaN()) {
						positionCache[i] = w
						changeEvent.dispatch(null)
					}
				} else if (this.startX >= 0) {
					DisplayUtil.setWidthOf(child, this.startX)
				}
			}
			x += (w + spacing) * dir
			crossSize = max(crossSize, DisplayUtil.getHeightOf(child))
			if (visibleOnly) items.add(child)
		}

		val laidVisibleChildren = if (visibleOnly) items else children

		// Cross size of the content: the tallest child plus the top and bottom padding.
		val y2 = crossSize + paddingTop + paddingBottom
		if (height.isNaN()) {
			height = min(maxHeight, max(minHeight, y2))
		}

		val size = laidVisibleChildren.size
		for (i in 0 until size) {
			val child = laidVisibleChildren.get(i)
			when (crossAlignment) {
				CROSS_ALIGNMENT_CENTER -> child.y = floor(y + paddingTop + (height - paddingTop - paddingBottom - DisplayUtil.getHeightOf(child)) / 2)
				CROSS_ALIGNMENT_BOTTOM -> child.y = floor(y + height - paddingBottom - DisplayUtil.getHeightOf(child))
				CROSS_ALIGNMENT_STRETCH -> {
					child.y = floor(y + paddingTop)
					DisplayUtil.setHeightOf(child, height - paddingTop - paddingBottom)
				}
				else -> child.y = floor(y + paddingTop)
			}
		}

		// Right-to-left example: startX 100, spacing 5 and widths 30 and 20 give child x values 70
		// and 45, and x ends at 40. abs then yields 55, which is 30 + 5 + 20.
		val contentWidth = abs(x + (paddingEnd - spacing) * dir - startX)
		if (width.isNaN()) {
			width = min(maxWidth, max(minWidth, contentWidth))
		}

		if (contentWidth < width) { // handle alignment
			val delta = if (mainAlignment == MAIN_ALIGN_END) width - contentWidth
			else if (mainAlignment == MAIN_ALIGN_CENTER) (width - contentWidth) / 2
			else 0f
			if (delta != 0f) for (i in 0 until size) {
				val child = laidVisibleChildren.get(i)
				// delta is added in both directions, so END and CENTER shift children toward
				// larger x.
				child.x = floor(child.x + delta)
			}
		}

		items.clear()

		val result = metrics ?: LayoutMetrics()
		result.apply {
			this.contentWidth = contentWidth
			// Under stretch every child fills the inner height, so the box height is reported as
			// the content height.
			this.contentHeight = if (crossAlignment == CROSS_ALIGNMENT_STRETCH) height else y2
			this.width = width
			this.height = height
		}
		return result
	}

	fun setSpacing(value: Float) {
		if (spacing == value) return
		spacing = value
		changeEvent.dispatch(null)
	}

	fun setMainAlignment(value: Int) {
		if (mainAlignment == value) return
		mainAlignment = value
		changeEvent.dispatch(null)
	}

	fun setPadding(value: Float) {
		setPaddingStart(value)
		setPaddingEnd(value)
		setPaddingTop(value)
		setPaddingBottom(value)
	}

	fun setPaddingBottom(value: Float) {
		if (paddingBottom == value) return
		paddingBottom = value
		changeEvent.dispatch(null)
	}

	fun setPaddingStart(value: Float) {
		if (paddingStart == value) return
		paddingStart = value
		changeEvent.dispatch(null)
	}

	fun setPaddingEnd(value: Float) {
		if (paddingEnd == value) return
		paddingEnd = value
		changeEvent.dispatch(null)
	}

	fun setPaddingTop(value: Float) {
		if (paddingTop == value) return
		paddingTop = value
		changeEvent.dispatch(null)
	}

	fun setCrossAlignment(value: Int) {
		if (crossAlignment == value) return
		crossAlignment = value
		changeEvent.dispatch(null)
	}

	companion object RowLayoutCompanion {
		const val CROSS_ALIGNMENT_TOP = 1
		const val CROSS_ALIGNMENT_CENTER = 2
		const val CROSS_ALIGNMENT_BOTTOM = 3
		const val CROSS_ALIGNMENT_STRETCH = 4
		const val MAIN_ALIGN_START = 5
		const val MAIN_ALIGN_CENTER = 6
		const val MAIN_ALIGN_END = 7
	}
}
