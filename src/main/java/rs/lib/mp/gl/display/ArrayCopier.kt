/*
 * Deep-copies an animation array by cloning each element through DisplayUtil, keeping the input's
 * order and length.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SubTextureAnimation

object ArrayCopier {
	fun copyArray (animations: Array<SubTextureAnimation>): Array<SubTextureAnimation> {
		val copy = ArrayList<SubTextureAnimation>()
		for (source in animations) {
			copy.add(DisplayUtil.cloneDisplayObject(source) as SubTextureAnimation)
		}
		return copy.toTypedArray()
	}
}
