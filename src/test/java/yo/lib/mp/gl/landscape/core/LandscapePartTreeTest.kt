/*
 * Tests how parts attach to an opened landscape's part tree, using a fresh LandscapeTestHost per
 * test that is disposed in tearDown. Parts are added to the view's root parts and then hidden,
 * shown, removed or matched with art already on stage. The checks compare part.dob identities and
 * isOnStage. This shows that parts reuse display objects rather than rebuild them.
 */
package yo.lib.mp.gl.landscape.core

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import sky.LandscapeTestHost

/**
 * The landscape's part tree on an opened landscape: hiding a part detaches its subtree and
 * showing it attaches it again on the same display objects; a part finds its art on stage by its
 * path; a removed part leaves the tree detached.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapePartTreeTest {
    private lateinit var t: LandscapeTestHost
    /**
     * A getter, so every read goes to the current test's host, which setUp replaces.
     */
    private val parts get() = t.host.landscape.getLandscapeView().parts

    @Before
    fun setUp() {
        t = LandscapeTestHost()
    }

    @After
    fun tearDown() {
        t.dispose()
    }

    @Test
    fun hidingDetachesTheSubtreeAndShowingReattachesItOnTheSameDobs() {
        val group = LandscapePart("group")
        val leaf = object : LandscapePart("leaf") {
            override fun doCreateDob() = Quad()
        }
        group.add(leaf)
        parts.add(group)
        assertTrue(leaf.isAttached)
        // The group does not override doCreateDob, yet it still gets a dob, and that dob is the
        // leaf's parent.
        val groupDob = checkNotNull(group.dob)
        val leafDob = checkNotNull(leaf.dob)
        assertSame(groupDob, leafDob.parent)
        assertTrue(groupDob.isOnStage())

        // Hiding the group detaches the leaf as well and takes the group's dob off stage.
        group.setVisible(false)
        assertFalse(group.isAttached)
        assertFalse(leaf.isAttached)
        assertFalse(groupDob.isOnStage())

        group.setVisible(true)
        assertTrue(leaf.isAttached)
        // Showing again reattaches the same objects that hiding took off.
        assertSame(groupDob, group.dob)
        assertSame(leafDob, leaf.dob)
        assertTrue(leafDob.isOnStage())

        // After removal the group has no parent, the leaf is detached and the group's dob is off
        // stage.
        parts.remove(group)
        assertFalse(leaf.isAttached)
        assertNull(group.parent)
        assertFalse(groupDob.isOnStage())
    }

    @Test
    fun aPartAddedToTheOpenedLandscapeAttachesItsContentIntoItsOwnDob() {
        var contentContainer: DisplayObjectContainer? = null
        val group = object : LandscapePart("group") {
            override fun doContentAttach() {
                // Records the container seen during content attach; it must be the part's own dob.
                contentContainer = container
            }
        }
        parts.add(group)
        assertSame(checkNotNull(group.dob), contentContainer)
    }

    @Test
    fun aPartTakesTheArtOnStageByItsPathAndHidesItWhenHidden() {
        // The art is on stage, named after the part's path, before the part is added; the part
        // then takes it as its dob instead of making one.
        val art = Quad()
        art.name = "tree"
        parts.container.addChild(art)
        val tree = LandscapePart("tree")
        parts.add(tree)
        assertSame(art, tree.dob)
        assertFalse(tree.isEmpty)

        tree.setVisible(false)
        // Hiding keeps the art in the parts container and only clears its visibility.
        assertSame(parts.container, art.parent)
        assertFalse(art.isVisible)
        tree.setVisible(true)
        assertTrue(art.isVisible)
        assertSame(art, tree.dob)
    }
}
