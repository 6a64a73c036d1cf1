package app.permission

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationPermissionsTest {

    /** An interrupted permission request delivers no grants: that is a refusal, not a crash. */
    @Test
    fun emptyGrantsCountAsDenied() {
        assertFalse(LocationPermissions.isGranted(IntArray(0)))
    }
}
