/*
 * Covers the JSON helpers: writing into a mutable map that is then wrapped as a JsonObject,
 * reading typed values with defaults, slash-separated paths, and saving and loading through disk
 * tasks. The disk tasks use the main thread controller and finish asynchronously. runToEnd
 * therefore starts a task and pumps the main looper until the task reports finished, for at most
 * five seconds. The parse tests show which entry points return null on bad text and which throw.
 */
package rs.lib.mp.json

import android.os.Handler
import android.os.Looper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class JsonHelpersTest {

    @Test
    fun writtenValuesReadBackAndDefaultsAndNullsLeaveNoKey() {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelpers.putString(map, "name", "x")
        JsonHelpers.putInt(map, "count", 3)
        JsonHelpers.putDouble(map, "ratio", 1.5)
        // A NaN double writes no key, and reading the missing key back gives NaN.
        JsonHelpers.putDouble(map, "missing", Double.NaN)
        // A value equal to its default, true and true here, writes no key.
        JsonHelpers.putBooleanIfDiffers(map, "shown", true, true)
        JsonHelpers.putBoolean(map, "on", true)
        JsonHelpers.putString(map, "name2", "y")
        // Putting null removes the key written just before, so "name2" is absent.
        JsonHelpers.putString(map, "name2", null)
        // The map goes through text and back, so the checks below see what serialization kept.
        val json = JsonHelpers.parseJson(JsonHelpers.toJsonString(JsonObject(map)))

        // Only these four keys survive the skipped and removed writes.
        assertEquals(setOf("name", "count", "ratio", "on"), (json as JsonObject).keys)
        assertEquals("x", json.getString("name"))
        assertEquals(3, json.getIntOrDefault("count", 0))
        assertEquals(1.5, JsonHelpers.getDouble(json, "ratio"), 0.0)
        assertTrue(JsonHelpers.getDouble(json, "missing").isNaN())
        // "shown" was never written, so the default true comes back.
        assertTrue(json.getBooleanOrDefault("shown", true))
        assertTrue(json.getBooleanOrDefault("on", false))
        // A JsonNull container yields the default, 7.
        assertEquals(7L, JsonHelpers.getLongOrDefault(JsonNull, "count", 7L))
        // A null container yields the default, "d".
        assertEquals("d", JsonHelpers.getStringOrDefault(null, "name", "d"))
    }

    @Test
    fun pathsResolveNestedObjectsAndChildMapsStayLive() {
        val root = LinkedHashMap<String, JsonElement>()
        // createChildObject returns the child map it put under the key, so the two calls nest "a"
        // then "b".
        val b = JsonHelpers.createChildObject(JsonHelpers.createChildObject(root, "a"), "b")
        JsonHelpers.putString(b, "c", "deep")
        // The root is wrapped only after "c" was put into b, and the nested value is still
        // reached, so the child maps stay live in their parents.
        val json = JsonObject(root)

        assertEquals("deep", JsonHelpers.getString(JsonHelpers.getObject(json, "a/b"), "c"))
        assertEquals("deep", JsonHelpers.getString(JsonHelpers.getByPath(json, "a/b"), "c"))
        // A missing middle segment makes the whole path resolve to null.
        assertNull(JsonHelpers.getObject(json, "a/x/b"))
        assertFalse(JsonHelpers.hasKey(JsonNull, "a"))
    }

    @Test
    fun jsonSavedToDiskLoadsBackAndAMissingFileMayBeAllowed() {
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
        val path = File(Files.createTempDirectory("glio").toFile(), "o.json").absolutePath
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelpers.putString(map, "a", "b")
        runToEnd(JsonDiskSaveTask(path, JsonObject(map)))
        val load = JsonDiskLoadTask(path)
        runToEnd(load)
        val missing = JsonDiskLoadTask("$path.none")
        // With isNoFileOk set, a missing file still ends in success, with a null result.
        missing.isNoFileOk = true
        runToEnd(missing)

        assertTrue(load.isSuccess)
        assertEquals("b", load.mpJson.getString("a"))
        assertTrue(missing.isSuccess)
        assertNull(missing.mpJson)
    }

    private fun runToEnd(task: Task2) {
        task.start()
        val end = System.currentTimeMillis() + 5000
        // The loop is bounded by the 5-second deadline; idle() runs the posted messages and the
        // sleep leaves time for work off the main thread.
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun badTextIsNullForTryParseButThrowsForParse() {
        // Malformed text gives null here instead of an exception, and so does a null input.
        assertNull(JsonHelpers.tryParseObject("{oops"))
        assertNull(JsonHelpers.tryParseElement(null))
        // parseObjectOrNull throws IllegalArgumentException for the same malformed text.
        assertThrows(IllegalArgumentException::class.java) { JsonHelpers.parseObjectOrNull("{oops") }
    }
}
