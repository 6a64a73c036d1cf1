/*
 * Builds a stretchable bar from three slices of one texture along a horizontal or vertical axis.
 * On each size change both caps keep their scaled length, the middle fills the gap and the cross
 * axis follows the new size.
 */
package rs.lib.mp.gl.display

import app.texture2.TextureSplit
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SizedDisplayObject

class SliderBar(
	private val textures: TextureSplit,
	private var scale: Float = 1f
): SizedDisplayObject() {
	private val startCap: DisplayObjectContainer = Bitmap2(textures.firstPart)
	private val endCap: DisplayObjectContainer = Bitmap2(textures.lastPart)
	private val middle: DisplayObjectContainer = Bitmap2(textures.middlePart)
	private var middleLength = 0f

	init {
		addChild(startCap)
		addChild(endCap)
		addChild(middle)

		val sc = textures.size
		val ec = textures.remainder
		val uhd = textures.subTexture.frame
		// Any other direction leaves all three slices at the origin with no middle length.
		if (textures.direction == "horizontal") {
			middleLength = uhd.width - sc - ec
			endCap.x = sc + middleLength
			middle.x = sc
		} else if (textures.direction == "vertical") {
			middleLength = uhd.height - sc - ec
			endCap.y = sc + middleLength
			middle.y = sc
		}
		setSize(uhd.width * scale, uhd.height * scale)
	}

	override fun onSizeChanged() {
		val uhd = textures.subTexture.frame
		if (textures.direction == "horizontal") {
			val sc = textures.size * scale
			val eps = textures.remainder * scale
			// kfy is the height stretch against the scaled frame, so the cross axis fills the
			// requested height.
			val kfy = height / (uhd.height * scale)
			startCap.scaleX = 1f * scale
			startCap.scaleY = scale * kfy
			middle.x = sc
			// Example: frame width 100, caps of 10 each and scale 2 give middleLength 80; at width
			// 300 the middle gets scaleX (300-40)/160*2 = 3.25 and spans 80*3.25 = 260, from x 20
			// to the end cap at 280.
			middle.scaleX = (width - sc - eps) / (middleLength * scale) * scale
			middle.scaleY = scale * kfy
			endCap.x = width - eps
			endCap.scaleX = 1f * scale
			endCap.scaleY = kfy * scale
		}
		else if (textures.direction == "vertical") {
			val sc = textures.size * scale
			val eps = textures.remainder * scale
			val kfx = width / (uhd.width * scale)
			startCap.scaleX = scale * kfx
			startCap.scaleY = 1f * scale
			middle.y = sc
			middle.scaleX = scale * kfx
			middle.scaleY = (height - sc - eps) / (middleLength * scale) * scale
			endCap.y = height - eps
			endCap.scaleX = kfx * scale
			endCap.scaleY = 1f * scale
		}
	}
}
