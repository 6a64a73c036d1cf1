/*
 * Builds flatbuffers in memory with a small table() helper and feeds them through
 * DobTreeLoader.parse to the texture atlas and sprite tree readers. table() writes each field,
 * strings and nested offsets alike, into the slot matching its position, so each field is chosen
 * by its place in the argument list and numbers are given as text. setUp registers the thread and
 * creates, on a non-rendering stage's Manager, the BaseTexture that both readers are given. The
 * atlas test checks region ordering, prefix lookup and trimmed source sizes. The tree test checks
 * properties and children built by name, frames for movie clips, and children built on demand.
 */
package rs.lib.mp.pixi

import android.os.Handler
import android.os.Looper
import app.landscape.core.FontManager
import app.landscape.core.GlyphBitmap
import app.landscape.organizer.MpFbTextureAtlas
import app.task.DobTreeLoader
import app.task.FbDob
import com.google.flatbuffers.FlatBufferBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers

/**
 * The atlas and sprite tree readers, fed the flatbuffers layout their .bin files hold.
 */
@RunWith(RobolectricTestRunner::class)
class SpriteSheetReaderTest {
    private class TestRenderer : RenderStage("test") {
        override fun createManager() = Manager(this)
        override fun onInit() {}
        override fun needsRender() = false
    }

    /**
     * Recreated before each test and shared by the atlas and the tree.
     */
    private lateinit var texture: BaseTexture

    @Before
    fun setUp() {
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.register(controller, Thread.currentThread())
        ThreadControllers.mainThreadController = controller
        texture = BaseTexture(Manager(TestRenderer()), 0)
    }

    @After
    fun unregisterThread() {
        ThreadControllers.unregister(Thread.currentThread())
    }

    /** A table whose fields are all strings or offsets, in slot order; null leaves a slot out. */
    private fun FlatBufferBuilder.table(vararg fields: Any?): Int {
        // Strings and child tables must be created before startTable, because a flatbuffers table
        // cannot be built while another is open.
        val offsets = fields.map { if (it is String) createString(it) else it as Int? }
        startTable(fields.size)
        offsets.forEachIndexed { i, o -> if (o != null) addOffset(i, o, 0) }
        return endTable()
    }

    private fun FlatBufferBuilder.bytes(root: Int): ByteArray {
        // finish() writes the root, and sizedByteArray copies out just the bytes in use.
        finish(root)
        return sizedByteArray()
    }

    @Test
    fun atlasReadsRegionsSortedByNameWithTrimmedSourceSize() {
        val b = FlatBufferBuilder()
        // Region slots as the asserts bear out: name, x, y, width, height, then an optional source
        // width and height.
        val regions = intArrayOf(
            b.table("rain2", "10", "0", "8", "16"),
            b.table("Rain1", "0", "0", "10", "16", "12", "20"),
            b.table("snow", "x", "", "4", "4"),
        )
        // The atlas root holds the region vector in slot 0.
        val bytes = b.bytes(b.table(b.createVectorOfTables(regions)))
        val atlas = TextureAtlas(texture, DobTreeLoader.parse(bytes, "FbTextureAtlas") as MpFbTextureAtlas)

        // Names come back sorted, not in the order they were written.
        assertEquals(listOf("Rain1", "rain2", "snow"), atlas.getRegionNames(""))
        // The prefix "r" matches "rain2" but not "Rain1", so prefix matching is case-sensitive.
        assertEquals(listOf("rain2"), atlas.getRegionNames("r"))
        val trimmed = atlas.getFrame("Rain1")!!
        assertEquals(12f, trimmed.sourceWidth)
        assertEquals(20f, trimmed.sourceHeight)
        val frame = atlas.requireRegion("rain2").frame
        assertEquals(10f, frame.x)
        assertEquals(16f, frame.height)
        // Text that is no number reads as 0.
        assertEquals(0f, atlas.getFrame("snow")!!.x)
    }

    @Test
    fun spriteTreeBuildsNamedSymbolsAndTheirChildrenOnDemand() {
        val b = FlatBufferBuilder()
        // By the asserts, slot 3 is y, slot 4 is pivot x and slot 6 is alpha; slot 2 is x.
        val body = b.table("body", null, "0", "-10", "5", null, "0.5")
        val wheel = b.table("wheel", null, "3", "4")
        // Slot 7 gives the rotation, slot 8 the "true" that makes the node findable by name, and
        // slot 10 the child vector.
        val car = b.table("car", null, null, null, null, null, null, "0.5", "true", null, null, b.createVectorOfTables(intArrayOf(body, wheel)))
        // An "image" node whose slot 9 table holds its frame as x, y, width and height.
        val sign = b.table("sign", "image", "1", "2", null, null, null, null, "true", b.table("16", "0", "20", "10"))
        val frames = intArrayOf(b.table("0", "0", "8", "8"), b.table("8", "0", "8", "8"))
        // A "movieClip" node whose slot 10 vector holds its frames.
        val flag = b.table("flag", "movieClip", "0", "0", null, null, null, null, "true", null, b.createVectorOfTables(frames))
        val hidden = b.table("hidden", null, null, null, null, null, null, null, "false")
        // The unnamed root lists the top-level symbols in slot 10.
        val root = b.table(null, null, null, null, null, null, null, null, null, null, null, b.createVectorOfTables(intArrayOf(car, sign, flag, hidden)))
        val tree = SpriteTree(texture, DobTreeLoader.parse(b.bytes(root), "FbDisplayObject") as FbDob)

        val carDob = tree.getDisplayObject("car") as DisplayObjectContainer
        assertEquals(0.5f, carDob.rotation)
        // Children keep the order of the child vector.
        assertEquals(listOf("body", "wheel"), carDob.children.map { it.name })
        val bodyDob = carDob.getChildAt(0)
        assertEquals(-10f, bodyDob.y)
        assertEquals(5f, bodyDob.pivotX)
        assertEquals(0.5f, bodyDob.alpha)
        val signDob = tree.getDisplayObject("sign") as Bitmap2
        assertEquals(2f, signDob.y)
        val flagFrames = tree.getTextures("flag")
        // Frames keep their order in the vector: x 0, then x 8.
        assertEquals(listOf(0f, 8f), flagFrames.map { it.frame.x })
        assertEquals(2, (tree.getDisplayObject("flag") as SubTextureAnimation).frameCount)
        // Only nodes marked true are found by name.
        assertNull(tree.findDob("hidden"))

        // Built without children, the symbol builds them later in the description's order.
        val shell = tree.createDisplayObjectWithHolder("car") as DisplayObjectContainer
        assertEquals(0, shell.children.size)
        tree.createChildByKey(shell, "wheel")
        tree.createChildByKey(shell, "body")
        // The children were requested wheel first, yet they end up as body then wheel.
        assertEquals(listOf("body", "wheel"), shell.children.map { it.name })
        // A key with no description creates nothing and returns null.
        assertTrue(tree.createChildByKey(shell, "door") == null)
    }
}
