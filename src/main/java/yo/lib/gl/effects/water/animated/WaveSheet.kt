package yo.lib.gl.effects.water.animated

import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The waves of an animated water: a sheet of the wave texture seen in perspective from an eye at
 * [eyeY] with [focalLength], from [frontZ] (where it is [frontScreenWidth] wide on screen) back to
 * [backZ]; waves of [waveIdentityScale] size, [density] and [amplitude] run with [periodMs],
 * shifting sideways by up to [waveShiftXDiameter]. [ctVector] is its colour transform; call
 * [ctVectorUpdated] after filling it.
 *
 * A plain stand-in for the GL wave renderer: it keeps the sheet's parameters and draws nothing.
 */
class WaveSheet(val texture: BaseTexture?) : DisplayObjectContainer() {
    var waveIdentityScale = 1f

    @JvmField
    var periodMs = 1000f

    @JvmField
    var waveShiftXDiameter = 0f

    var eyeY = 0f
    var focalLength = 1f
    var frontZ = 0f
    var backZ = 0f
    var frontScreenWidth = 0f
    var density = 0f
    var amplitude = 1f

    val ctVector: FloatArray = ColorTransforms.create()

    /**
     * The GL renderer reads [ctVector] when it draws; the stand-in has nothing more to update.
     */
    fun ctVectorUpdated() {
    }
}
