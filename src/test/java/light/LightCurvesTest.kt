/*
 * Reads LightCurve, SunColorCurve and MoonColorCurve through the index operator with a sun
 * elevation in degrees. It checks values at set elevations, that values between them are mixed,
 * and that -18 degrees holds for any lower elevation.
 */
package light

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.color.ColorUtil

class LightCurvesTest {

    @Test
    fun daylightFollowsSunElevationAndHoldsBeyondTheEnds() {
        val light = LightCurve()
        assertEquals(light[-18f], light[-90f], 0f)
        assertEquals(0.6f, light[0f], 1e-6f)
        assertEquals(0.8f, light[10f], 1e-6f)
        assertEquals(1f, light[90f], 0f)
        assertTrue(light[-10f] < light[-3f])
    }

    @Test
    fun colourCurveMixesTheKeysAroundElevation() {
        val sun = SunColorCurve()
        assertEquals(0x4a4a7a, sun[-6f])
        assertEquals(ColorUtil.interpolate(0xffb070, 0xfff0d8, 0.5f), sun[5f])
        assertEquals(sun[-18f], sun[-60f])
        assertEquals(0xffffff, sun[80f])
        assertTrue(ColorUtil.brightness(sun[-18f]) < ColorUtil.brightness(sun[30f]))
        // the moon gives no light below the horizon
        assertEquals(0, MoonColorCurve()[-5f])
    }
}
