/*
 * A UiControl that sizes itself by running its LayoutItem over its children. Adding or removing a
 * child invalidates it and subscribes or unsubscribes UiControl children's onResize. doLayout
 * validates the included children, passes explicitWidth and explicitHeight as constraints, and
 * adopts the measured size.
 */
package rs.lib.mp.ui

import app.layout2.LayoutConstraints
import app.layout2.LayoutItem
import app.layout2.LayoutMetrics
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObject

open class LayoutContainer(layout: LayoutItem) : UiControl() {
	private var layout = layout
	/**
	 * True during doLayout, so children resizing inside the pass do not invalidate this container
	 * again.
	 */
	private var layouting = false
	var skipInvisible = true
	set(v) {
		if (field == v) return
		field = v
		invalidate()
	}
	private val measuredSize = LayoutMetrics()
	private val constraints = LayoutConstraints()
	private val includedChildren = ArrayList<DisplayObject>()
	private val resizeListener = object : EventListener<Event2> {
		override fun onEvent(value: Event2) {
			if (layouting) return
			invalidate()
		}
	}
	
	fun getLayout() = layout

	override fun addChild(child: DisplayObject) {
		super.addChild(child)
		if (child is UiControl) child.onResize.addListener(resizeListener)
		invalidate()
	}

	override fun addChildAt(child: DisplayObject, index: Int) {
		super.addChildAt(child, index)
		if (child is UiControl) child.onResize.addListener(resizeListener)
		invalidate()
	}

	override fun removeChild(child: DisplayObject) {
		super.removeChild(child)
		if (child is UiControl) child.onResize.removeListener(resizeListener)
		invalidate()
	}

    override fun doLayout() {
		layouting = true
		includedChildren.clear()
		for (i in 0 until children.size) {
			val c = getChildAt(i)
			// Invisible children are left out of the layout unless skipInvisible is false.
			if (!skipInvisible || c.isVisible()) {
				// Validating first gives the layout up-to-date child sizes.
				if (c is UiControl) c.validate()
				includedChildren.add(c)
			}
		}

		var c = constraints
		c.width = explicitWidth
		c.height = explicitHeight

		layout.layout(includedChildren, c, measuredSize)

        setSizeInternal(measuredSize.width, measuredSize.height, false)
		layouting = false
    }
}
