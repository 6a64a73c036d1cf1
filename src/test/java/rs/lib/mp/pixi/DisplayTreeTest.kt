/*
 * Tests the display tree: reparenting and reordering children, disposal, and the spread of
 * transform, alpha, visibility, colour transform and clip down the parent chain. It also covers
 * bounds, hit testing, stage add and remove callbacks, and touch picking. TestRenderer and
 * TestStage give a Stage that never needs rendering and whose font manager throws if asked for a
 * glyph texture. quad() builds the positioned, sized, interactive Quad that the bounds, hit and
 * touch tests use. A thread controller is registered before each test and unregistered after it.
 */
package rs.lib.mp.pixi

import android.os.Handler
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import app.landscape.core.FontManager
import app.landscape.core.GlyphBitmap
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import kotlin.math.PI

@RunWith(RobolectricTestRunner::class)
class DisplayTreeTest {

    /**
     * A render stage that never reports a need to render.
     */
    private class TestRenderer : RenderStage("test") {
        override fun createManager() = Manager(this)
        override fun onInit() {}
        override fun needsRender() = false
    }

    private class TestStage : Stage(TestRenderer()) {
        override fun doCreateFontManager(): FontManager = object : FontManager() {
            // Any glyph texture request during these tests throws.
            override fun createTexture(item: GlyphBitmap): TextureRegion = throw UnsupportedOperationException()
        }
    }

    @Before
    fun registerThread() {
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.register(controller, Thread.currentThread())
        ThreadControllers.mainThreadController = controller
    }

    @After
    fun unregisterThread() {
        ThreadControllers.unregister(Thread.currentThread())
    }

    private fun quad(x: Float, y: Float, width: Float, height: Float): Quad {
        return Quad().apply {
            this.x = x
            this.y = y
            setSize(width, height)
            // Interactive, so hit tests and touch picking can select it.
            isInteractive = true
        }
    }

    @Test
    fun addingToAnotherContainerMovesTheChildAndRemovingAStrangerThrows() {
        val a = DisplayObjectContainer()
        val b = DisplayObjectContainer()
        val child = Quad()
        a.addChild(child)
        // Adding to b takes the child out of a without an explicit removal.
        b.addChild(child)
        assertTrue(a.children.isEmpty())
        assertSame(b, child.parent)
        b.removeChild(child)
        assertNull(child.parent)
        // The AssertionError is an Error, not a RuntimeException, so the catch does not swallow it
        // if removeChild fails to throw.
        try {
            b.removeChild(child)
            throw AssertionError("removing a child that is not there must throw")
        } catch (e: RuntimeException) {
            // expected
        }
    }

    @Test
    fun addChildAtReordersWithinTheSameParent() {
        val parent = DisplayObjectContainer()
        val x = Quad()
        val y = Quad()
        val z = Quad()
        parent.addChild(x)
        parent.addChild(y)
        parent.addChild(z)
        // Index 0 moves an existing child to the front.
        parent.addChildAt(z, 0)
        assertEquals(listOf(z, x, y), parent.children)
        // -1 moves the child to the end.
        parent.addChildAt(z, -1)
        assertEquals(listOf(x, y, z), parent.children)
        // the index of the child count moves an own child to the end too
        parent.addChildAt(x, 3)
        assertEquals(listOf(y, z, x), parent.children)
    }

    @Test
    fun disposingAContainerDisposesAndDetachesItsChildren() {
        val root = DisplayObjectContainer()
        val parent = DisplayObjectContainer()
        val child = Quad()
        root.addChild(parent)
        parent.addChild(child)
        // Disposing the middle container disposes its child, empties it and detaches it from root.
        parent.dispose()
        assertTrue(child.isDisposed)
        assertTrue(parent.children.isEmpty())
        assertTrue(root.children.isEmpty())
    }

    @Test
    fun worldTransformFollowsTheParentChainAndItsChanges() {
        val parent = DisplayObjectContainer()
        parent.x = 100f
        parent.setScale(2f)
        val child = Quad()
        child.setPosition(10f, 5f)
        child.setPivot(4f, 2f)
        parent.addChild(child)
        // Local (4,2) minus the pivot (4,2) is (0,0), plus the position gives (10,5), times the
        // scale 2 gives (20,10), plus the parent's (100,0) gives (120,10).
        val p = child.localToGlobal(Point2(4f, 2f))
        assertEquals(120f, p.x, 1e-4f)
        assertEquals(10f, p.y, 1e-4f)
        // Moving the parent reaches the child's cached world transform.
        parent.y = 50f
        child.localToGlobal(Point2(4f, 2f), p)
        // The parent's y of 50 is added: 10 + 50 = 60.
        assertEquals(60f, p.y, 1e-4f)
        // globalToLocal inverts the chain back to (4,2), with the same Point2 used as both input
        // and output.
        child.globalToLocal(p, p)
        assertEquals(4f, p.x, 1e-4f)
        assertEquals(2f, p.y, 1e-4f)
        // A quarter turn maps local x onto global y.
        child.setPivot(0f, 0f)
        child.rotation = (PI / 2).toFloat()
        // (1,0) turned a quarter becomes (0,1), plus (10,5) gives (10,6), times 2 gives (20,12),
        // plus (100,50) gives (120,62).
        child.localToGlobal(Point2(1f, 0f), p)
        assertEquals(120f, p.x, 1e-4f)
        assertEquals(62f, p.y, 1e-4f)
    }

    @Test
    fun alphaAndVisibilityMultiplyDownTheTree() {
        val parent = DisplayObjectContainer()
        val child = Quad()
        parent.addChild(child)
        parent.alpha = 0.5f
        child.alpha = 0.5f
        // World alpha is the product 0.5 * 0.5.
        assertEquals(0.25f, child.worldAlpha, 1e-6f)
        parent.isVisible = false
        // A hidden parent makes the child hidden in the world while the child's own flag is
        // unchanged.
        assertFalse(child.isWorldVisible())
        parent.isVisible = true
        assertTrue(child.isWorldVisible())
    }

    @Test
    fun colorTransformOfAParentReachesItsChildren() {
        val parent = DisplayObjectContainer()
        val child = Quad()
        parent.addChild(child)
        val half = rs.lib.mp.color.ColorTransforms.create()
        // 0x80 on each channel is 128/255, about 0.502.
        rs.lib.mp.color.ColorTransforms.setTint(half, 0x808080)
        parent.setColorTransform(half)
        // A child with no transform of its own composes to the parent's values.
        org.junit.Assert.assertArrayEquals(half, child.getCompositeColorTransform(), 0f)
        // The values of a shared scratch array are taken, not the array.
        rs.lib.mp.color.ColorTransforms.setTint(half, 0xffffff)
        assertEquals(0x80 / 255f, parent.colorTransform!![0], 1e-6f)
        val own = rs.lib.mp.color.ColorTransforms.create()
        rs.lib.mp.color.ColorTransforms.setColor(own, 0xffffff, 1f)
        child.setColorTransform(own)
        val composite = child.getCompositeColorTransform()!!
        // Composite slot 4 comes out at 0x80/255 while the child's own array keeps 1 there, so
        // composing writes into a separate array.
        assertEquals(0x80 / 255f, composite[4], 1e-6f)
        assertEquals(1f, own[4], 0f)
        // A container lit before it joins a lit parent takes both lights.
        val lit = DisplayObjectContainer()
        // requestColorTransform hands back an array that setTint edits in place, with no
        // setColorTransform call.
        rs.lib.mp.color.ColorTransforms.setTint(lit.requestColorTransform(), 0x808080)
        parent.addChild(lit)
        // Both half tints multiply: (128/255)^2 ≈ 0.252, within 0.01 of 0.25.
        assertEquals(0.25f, lit.getCompositeColorTransform()!![0], 0.01f)
    }

    @Test
    fun aClipOutsideTheParentsClipPassesNothingOnTheStage() {
        val parent = DisplayObjectContainer()
        parent.clipRect = Rectangle(0f, 0f, 100f, 100f)
        val child = DisplayObjectContainer()
        child.clipRect = Rectangle(0f, 0f, 50f, 50f)
        parent.addChild(child)
        // The child's 50 by 50 clip lies inside the parent's 100 by 100 clip, so its area is 2500.
        assertEquals(2500f, child.worldClipRect.area, 0f)
        // scrolled out of the parent's view
        child.y = 200f
        val clip = child.worldClipRect
        assertTrue(clip.area > 0f)
        // Once the child's clip lies below the parent's, the result keeps a positive area but sits
        // entirely at or left of x 0.
        assertTrue(clip.x + clip.width <= 0f)
    }

    @Test
    fun boundsTakeTheLargestVisibleSize() {
        val root = DisplayObjectContainer()
        root.addChild(quad(0f, 0f, 100f, 40f))
        val tall = quad(500f, 500f, 30f, 80f)
        root.addChild(tall)
        val out = Point2()
        // out receives a width and a height, not an extent.
        DisplayUtil.computeBounds(root, out)
        assertEquals(100f, out.x, 0f)
        // 80 is the tall quad's own height although it sits at y 500, so the sizes are compared
        // rather than the positions.
        assertEquals(80f, out.y, 0f)
        tall.isVisible = false
        DisplayUtil.computeBounds(root, out)
        // The hidden quad is ignored and the height falls back to 40.
        assertEquals(40f, out.y, 0f)
    }

    @Test
    fun hitTestUsesLocalCoordinatesAndStrictEdges() {
        val parent = DisplayObjectContainer()
        parent.setPosition(50f, 50f)
        parent.setScale(2f)
        val target = quad(10f, 0f, 20f, 20f)
        parent.addChild(target)
        // Global (80,60) minus the parent's (50,50) gives (30,10), divided by 2 gives (15,5),
        // minus the target's x of 10 gives local (5,5), inside 20 by 20.
        val p = target.globalToLocal(Point2(80f, 60f))
        assertTrue(target.hitTest(p.x, p.y))
        // x = 0 lies on the left edge, and edges do not count as hits.
        assertFalse(target.hitTest(0f, 10f))
        target.hitRect = Rectangle(-10f, -10f, 5f, 5f)
        // A hit rect replaces the size-based area: (5,5) lies outside the rect's -10 to -5 range,
        // while (-8,-8) lies inside it.
        assertFalse(target.hitTest(p.x, p.y))
        assertTrue(target.hitTest(-8f, -8f))
    }

    @Test
    fun joiningAndLeavingTheStageReachesTheSubtreeWhileTheStageIsSet() {
        val stage = TestStage()
        val events = ArrayList<String>()
        val probe = object : Quad() {
            override fun doStageAdded() {
                // Both callbacks can still reach the stage through requireStage.
                events.add("added " + (requireStage() === stage))
            }

            override fun doStageRemoved() {
                events.add("removed " + (requireStage() === stage))
            }
        }
        val parent = DisplayObjectContainer()
        parent.addChild(probe)
        // The parent is not on a stage yet, so adding the probe fires nothing.
        assertTrue(events.isEmpty())
        stage.addChild(parent)
        assertSame(stage, probe.stage)
        stage.removeChild(parent)
        assertNull(probe.stage)
        assertEquals(listOf("added true", "removed true"), events)
    }

    @Test
    fun touchGoesToTheTopmostVisibleInteractiveObjectUnderThePoint() {
        val stage = TestStage()
        val back = quad(0f, 0f, 100f, 100f)
        val front = quad(50f, 0f, 100f, 100f)
        val panel = DisplayObjectContainer()
        panel.x = 10f
        panel.addChild(back)
        panel.addChild(front)
        stage.addChild(panel)
        val touch = stage.interactionManager
        // With the panel at x 10, back spans 10 to 110 and front spans 60 to 160; at 80 both cover
        // the point and the later-added front wins.
        assertSame(front, touch.getObjectAt(80f, 10f))
        // At 30 only back covers the point.
        assertSame(back, touch.getObjectAt(30f, 10f))
        front.isVisible = false
        // An invisible object is skipped, so the point falls through to back.
        assertSame(back, touch.getObjectAt(80f, 10f))
        back.isInteractive = false
        // A non-interactive object is not picked and nothing else lies under the point, so the
        // result is null.
        assertNull(touch.getObjectAt(30f, 10f))
    }
}
