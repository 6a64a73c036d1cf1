/*
 * Checks LocationId's conversions: normalizing adds the "gn:" prefix once to bare numeric ids,
 * leaves ids starting with "#" unchanged and passes null through in the OrNull variant, while
 * stripGn reverses the prefixing.
 */
package yo.lib.mp.model.location

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LocationIdTest {

    @Test
    fun normalizationAddsThePrefixOnceAndKeepsSymbolicIds() {
        assertEquals("gn:2640729", LocationId.normalizeId("2640729"))
        assertEquals("gn:2640729", LocationId.normalizeId("gn:2640729"))
        assertEquals("#home", LocationId.normalizeId("#home"))
        assertNull(LocationId.normalizeIdOrNull(null))
    }

    @Test
    fun strippingUndoesNormalization() {
        assertEquals("2640729", LocationId.stripGn(LocationId.normalizeId("2640729")))
        assertEquals("", LocationId.stripGn("gn:"))
        assertEquals("#home", LocationId.stripGn("#home"))
    }

    /**
     * The NotNull variant throws IllegalArgumentException on null instead of returning it.
     */
    @Test(expected = IllegalArgumentException::class)
    fun nullIdIsRefusedWhereOneIsRequired() {
        LocationId.normalizeIdNotNull(null)
    }
}
