/*
 * Checks the colour helpers on packed 0xRRGGBB ints and on colour transforms. A transform is a
 * float array of four multipliers for red, green, blue and alpha, followed by four offsets, as the
 * expected arrays show. create gives the identity, tint mixes a transform toward a colour by an
 * amount, setColor turns it into a flat colour with an alpha, and concat composes two transforms
 * into a third array or into the first. ColorUtil and HslConverter cover mixing, multiplying,
 * scaling, brightness, alpha and HSL round trips.
 */
package rs.lib.mp.color

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorHelpersTest {

    @Test
    fun concatAppliesFirstThenSecondAndMayWriteIntoFirst() {
        val child = ColorTransforms.create()
        ColorTransforms.tint(child, 0xff0000, 0.5f)
        val parent = ColorTransforms.create()
        ColorTransforms.setTint(parent, 0x808080)
        // 0x80 / 255 is about 0.502, the parent's multiplier on each colour channel.
        val m = 0x80 / 255f
        // child: c * 0.5 + (0.5, 0, 0); parent: c * m. Together: c * 0.5m + (0.5m, 0, 0).
        val expected = floatArrayOf(0.5f * m, 0.5f * m, 0.5f * m, 1f, 0.5f * m, 0f, 0f, 0f)
        assertArrayEquals(expected, ColorTransforms.concat(child, parent, ColorTransforms.create()), 1e-6f)
        // Without a third array, the result is written into child, which the next assertion reads.
        ColorTransforms.concat(child, parent)
        assertArrayEquals(expected, child, 1e-6f)
    }

    @Test
    fun tintMovesTowardsTheColorBySetColorPaintsIt() {
        val ct = ColorTransforms.create()
        ColorTransforms.tint(ct, 0x00ff00, 0f)
        assertArrayEquals(ColorTransforms.create(), ct, 0f)
        ColorTransforms.tint(ct, 0x00ff00)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 1f, 0f, 1f, 0f, 0f), ct, 0f)
        ColorTransforms.setColor(ct, 0x0000ff, 0.5f)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 0.5f, 0f, 0f, 1f, 0f), ct, 0f)
    }

    @Test
    fun interpolateMixesEachChannelInEitherArgumentOrder() {
        assertEquals(0x000000, ColorUtil.interpolate(0x000000, 0xffffff, 0f))
        assertEquals(0xffffff, ColorUtil.interpolate(0x000000, 0xffffff, 1f))
        // Red 255 x 0.5 = 127.5 comes out as 0x80, green 0x80 x 0.5 is 0x40, and blue 0x40 x 0.5
        // is 0x20.
        assertEquals(0x804020, ColorUtil.interpolate(0x000000, 0xff8040, 0.5f))
        // The fraction may also be passed in the middle position, with the same result.
        assertEquals(0x804020, ColorUtil.interpolate(0x000000, 0.5f, 0xff8040))
    }

    @Test
    fun channelMathClampsAndKeepsWhiteNeutral() {
        assertEquals(0x123456, ColorUtil.multiply(0x123456, 0xffffff))
        // Each channel is scaled by 0x80 / 255, for example 0x34 (52) x 128 / 255 is about 26.1,
        // which gives 0x1a.
        assertEquals(0x091a2b, ColorUtil.multiply(0x123456, 0x808080))
        // 0x80 x 3 = 384 is past 255, so every channel is held at 0xff.
        assertEquals(0xffffff, ColorUtil.scale(0x808080, 3f))
        assertEquals(1f, ColorUtil.brightness(0xffffff), 1e-6f)
        // Pure red counts for 0.299 of white's brightness of 1.
        assertEquals(0.299f, ColorUtil.brightness(0xff0000), 1e-3f)
    }

    @Test
    fun alphaHelpersUseTheTopByte() {
        assertEquals(0x80123456.toInt(), ColorUtil.withAlpha(0x123456, 0.5f))
        assertEquals(0xff123456.toInt(), ColorUtil.toArgb(0x123456))
        // Half transparent white over black gives mid grey; the background's own alpha is ignored.
        assertEquals(0x808080, ColorUtil.blend(0xff000000.toInt(), 0x80ffffff.toInt()))
    }

    @Test
    fun hslConversionFindsHueSaturationLightnessAndRoundTrips() {
        // For 0x336699, red 0.2, green 0.4 and blue 0.6 give lightness (0.6 + 0.2) / 2 = 0.4,
        // saturation 0.4 / 0.8 = 0.5, and a hue of 60 x (4 + (0.2 - 0.4) / 0.4) = 210 because blue
        // is largest.
        val hsl = HslConverter.toHsl(0x336699, HslColor())
        assertEquals(210f, hsl.getHue(), 1e-3f)
        assertEquals(0.5f, hsl.getSaturation(), 1e-5f)
        assertEquals(0.4f, hsl.getLightness(), 1e-5f)
        assertEquals(0x336699, HslConverter.toRgb(hsl))
        assertEquals(0f, HslConverter.toHsl(0xff0000, hsl).getHue(), 0f)
        hsl.setSaturation(0f)
        // With saturation 0 and lightness raised by 1 from 0.4, the colour comes back as 0xffffff.
        hsl.shiftLightness(1f)
        assertEquals(0xffffff, HslConverter.toRgb(hsl))
    }
}
