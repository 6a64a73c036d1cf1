/*
 * Orders a container's children by descending pseudoZ with a selection pass: each slot in turn
 * receives the child with the highest pseudoZ found at or after it.
 */
package rs.lib.mp.gl.actor

import app.core.Logger
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

object PseudoZSorter {
	@JvmStatic
	fun sortChildrenByPseudoZ(container: DisplayObjectContainer) {
		val length = container.children.size

		for (i in 0 until length) {
			val child = container.getChildAt(i)
			var maxZ = child.pseudoZ
			// NaN children keep their place, and they never win the comparison below, since any
			// comparison with NaN is false.
			if (maxZ.isNaN()) {
				continue
			}
			var topChild: DisplayObject? = null

			for (j in i until length) {
				val c = container.getChildAt(j)
				val pseudoZ = c.pseudoZ
				if (pseudoZ > maxZ) {
					maxZ = pseudoZ
					topChild = c
				}
			}

			if (topChild != null) {
				if (topChild === child) {
					Logger.severe("unexpected")
				}
				// move the child with the highest pseudoZ into this child's slot
				container.addChildAt(topChild, container.children.indexOf(child))
			}
		}
	}
}
