package yo.lib.gl.ui.crumbBar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Bitmap2
import yo.lib.gl.ui.UiTestStage

/**
 * The crumb bar shows one crumb a page: when the pages go from five to two, two crumbs stay.
 */
@RunWith(RobolectricTestRunner::class)
class CrumbBarTest {
    private lateinit var stage: UiTestStage

    @After
    fun tearDown() = UiTestStage.release(stage)

    @Test
    fun showsACrumbAPageAfterPagesGo() {
        stage = UiTestStage.create()
        val bar = CrumbBar()
        bar.setSelectedCrumbTexture(stage.uiAtlas.requireRegion("lock"))
        bar.setCrumbTexture(stage.uiAtlas.requireRegion("arrow1"))
        stage.addChild(bar)
        bar.count = 5
        bar.validate()
        assertEquals(5, bar.children.count { it is Bitmap2 })

        bar.count = 2
        bar.validate()
        assertEquals(2, bar.children.count { it is Bitmap2 })
    }
}
