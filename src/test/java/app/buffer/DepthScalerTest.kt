/*
 * Checks DepthScaler after calibrating it from two samples: projecting and unprojecting an offset,
 * solving a scale, and converting to and from the reference, with and without a set offset.
 */
package app.buffer

import org.junit.Assert.assertEquals
import org.junit.Test

class DepthScalerTest {

    @Test
    fun calibratedScalerProjectsAndUnprojectsDepth() {
        val scaler = DepthScaler()
        // two samples that solve to reference 2 and limit 10
        scaler.calibrate(5f, 4f, 7.5f, 8f)

        // With reference 2 and limit 10, projecting 0 at scale 4 gives (10 − 0) × (4 − 2) / 4 = 5,
        // the formula of the offset test below with no offset.
        assertEquals(5f, scaler.projectOffset(0f, 4f), 1e-4f)
        assertEquals(0f, scaler.unprojectOffset(5f, 4f), 1e-4f)
        // solveScale reverses this: an offset of 5 gives back scale 4.
        assertEquals(4f, scaler.solveScale(5f), 1e-4f)
        // At scale 4, 10 maps to 20 and scaleFromReference maps 20 back to 10.
        assertEquals(20f, scaler.scaleToReference(10f, 4f), 1e-4f)
        assertEquals(10f, scaler.scaleFromReference(20f, 4f), 1e-4f)
    }

    @Test
    fun unprojectOffsetUndoesProjectOffsetWithAnOffset() {
        val scaler = DepthScaler()
        scaler.calibrate(5f, 4f, 7.5f, 8f)
        scaler.setOffset(3f)

        // 3 + 0 + (10 - 0) * (4 - 2) / 4
        assertEquals(8f, scaler.projectOffset(0f, 4f), 1e-4f)
        assertEquals(0f, scaler.unprojectOffset(8f, 4f), 1e-4f)
    }
}
