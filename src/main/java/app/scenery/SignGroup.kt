/*
 * Adds a DistancePart for each nonzero offset, named by index plus one. This gives sign2_mc at 20
 * and sign5_mc to sign8_mc at 100; the zero entries (sign1, sign3, sign4) are skipped.
 */
package app.scenery

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.DistancePart

class SignGroup : LandscapePart() {

    companion object {
        private val signOffsets = floatArrayOf(0f, 20f, 0f, 0f, 100f, 100f, 100f, 100f)
    }

    init {
        for (i in 0..signOffsets.size - 1) {
            val z = signOffsets[i]
            if (z == 0f) continue
            val name = "sign${i + 1}_mc"
            add(DistancePart(name, z))
        }
    }
}
