/*
 * Stacks display objects top to bottom as a column and reports the resulting size. layout makes
 * one pass that sets each child's y while adding up the height and tracking the widest child. It
 * then sizes the box from the constraints or the content. A second pass sets each x for the
 * horizontal alignment and, when the content is shorter than the box, moves every child down for
 * the vertical alignment. The setters dispatch changeEvent only when the value really changes.
 */
package app.layout2

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class ColumnLayout : LayoutItem {
	/**
	 * Scratch list for the visible children of one layout call; it is cleared at the start and
	 * end, so it never holds references between calls.
	 */
	private val items = ArrayList<DisplayObject>()

	val changeEvent = Signal<Any>()

	private var positionCache: MutableMap<Int, Float> = LinkedHashMap()

	var spacing = 0f
		set(value) {
			if (field == value) return
			field = value
			changeEvent.dispatch(null)
		}

	var paddingTop = 0f
		set(value) {
			if (field == value) return
			field = value
			changeEvent.dispatch(null)
		}

	private var paddingRight = 0f

	var paddingBottom = 0f
		set(value) {
			if (field == value) return
			field = value
			changeEvent.dispatch(null)
		}

	var paddingLeft = 0f
		set(value) {
			if (field == value) return
			field = value
			changeEvent.dispatch(null)
		}

	var verticalAlignment = ALIGN_TOP
		set(value) {
			if (field == value) return
			field = value
			changeEvent.dispatch(null)
		}

	var horizontalAlignment = VERTICAL_ALIGN_LEFT
		set(value) {
			if (field == value) return
			field = value
			changeEvent.dispatch(null)
		}

	private var visibleOnly = true
	private var cacheEnabled = false
	/**
	 * Starting value for the widest-child search when visibleOnly is set; the default -1 lets any
	 * child width win.
	 */
	private var minCrossSize = -1f
	// fixed height for children; ignored when negative
	private var startY = -1f
	private var maxCount = 2

	override fun layout(children: ArrayList<DisplayObject>, constraints: LayoutConstraints?, metrics: LayoutMetrics?): LayoutMetrics {
		val startX = constraints?.x ?: 0f
		val startY = constraints?.y ?: 0f
		val minWidth = constraints?.minWidth ?: 0f
		val minHeight = constraints?.minHeight ?: 0f
		val maxHeight = constraints?.maxHeight ?: Float.POSITIVE_INFINITY
		val maxWidth = constraints?.maxWidth ?: Float.POSITIVE_INFINITY
		var height = constraints?.height ?: Float.NaN
		var width = constraints?.width ?: Float.NaN

		val items = items
		items.clear()

		var crossSize = (if (visibleOnly) minCrossSize else 0f)
		var y = this.paddingTop + startY
		val n = children.size
		for (i in 0 until n) {
			val child = children.get(i)
			child.y = floor(y)
			if (visibleOnly) {
				if (cacheEnabled) {
					if ((positionCache.get(i) as Float).isNaN()) {
						positionCache[i] = DisplayUtil.getHeightOf(child)
						changeEvent.dispatch(null)
					}
				} else if (this.startY >= 0) {
					DisplayUtil.setHeightOf(child, this.startY)
				}
			}
			// Example: paddingTop 2, spacing 5 and heights 10 and 20 give child y values 2 and 17
			// and leave y at 42.
			y += (DisplayUtil.getHeightOf(child) + spacing)
			crossSize = max(crossSize, DisplayUtil.getWidthOf(child))
			if (visibleOnly) items.add(child)
		}

		val laidVisibleChildren = if (visibleOnly) items else children

		val x2 = crossSize + paddingLeft + paddingRight
		if (width.isNaN()) {
			width = min(maxWidth, max(minWidth, x2))
		}

		val size = laidVisibleChildren.size
		for (i in 0 until size) {
			val child = laidVisibleChildren.get(i)
			when (horizontalAlignment) {
				VERTICAL_ALIGN_CENTER -> child.x = floor(startX + paddingLeft + (width - paddingLeft - paddingRight - DisplayUtil.getWidthOf(child)) / 2)
				VERTICAL_ALIGN_RIGHT -> child.x = floor(startX + width - paddingRight - DisplayUtil.getWidthOf(child))
				VERTICAL_ALIGN_STRETCH -> {
					child.x = floor(startX + paddingLeft)
					DisplayUtil.setWidthOf(child, width - paddingLeft - paddingRight)
				}
				else -> child.x = floor(startX + paddingLeft)
			}
		}

		// Trailing spacing is removed once, so the example above gives 42 - 5 = 37. With no
		// children the result is paddingTop + paddingBottom - spacing.
		val contentHeight = (y - spacing + paddingBottom - startY)
		if (height.isNaN()) {
			height = min(maxHeight, max(minHeight, contentHeight))
		}

		if (contentHeight < height) { // handle alignment
			// Example: a box height of 50 with content of 37 and centre alignment gives delta 6.5,
			// and each child moves down by that amount, floored.
			val delta = if (verticalAlignment == ALIGN_BOTTOM) height - contentHeight else if (verticalAlignment == ALIGN_CENTER) (height - contentHeight) / 2 else 0f
			if (delta != 0f) for (i in 0 until size) {
				val child = laidVisibleChildren.get(i)
				child.y = floor(child.y + delta)
			}
		}

		items.clear()

		val result = metrics ?: LayoutMetrics()
		result.apply {
			// Under stretch every child fills the inner width, so the full width is reported as
			// the content width.
			this.contentWidth = if (horizontalAlignment == VERTICAL_ALIGN_STRETCH) width else x2
			this.contentHeight = contentHeight
			this.width = width
			this.height = height
		}
		return result
	}

	companion object ColumnLayoutCompanion {
		const val ALIGN_TOP = 1
		const val ALIGN_CENTER = 2
		const val ALIGN_BOTTOM = 3

		const val VERTICAL_ALIGN_LEFT = 4
		const val VERTICAL_ALIGN_CENTER = 5
		const val VERTICAL_ALIGN_RIGHT = 6
		const val VERTICAL_ALIGN_STRETCH = 7
	}
}
