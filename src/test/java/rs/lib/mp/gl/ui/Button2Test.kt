package rs.lib.mp.gl.ui

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.gl.ui.UiTestStage

/**
 * A GL button laid out left to right: the start padding keeps the leading icon off the left edge,
 * and the icon's height counts where only the width is given.
 */
@RunWith(RobolectricTestRunner::class)
class Button2Test {
    private val stage = UiTestStage.create()

    @After
    fun tearDown() = UiTestStage.release(stage)

    @Test
    fun startPaddingGoesOnTheLeftInLeftToRight() {
        val button = Button2()
        button.init()
        button.setIcon(stage.uiAtlas.requireImage("lock"))
        button.setAlignment(0)
        button.setPaddingStart(10f)
        button.setPaddingEnd(3f)
        stage.addChild(button)
        button.validate()
        assertEquals(10f, button.getIcon()!!.x)
    }

    @Test
    fun iconCountsInTheMeasuredHeightOfAButtonOfGivenWidth() {
        val button = Button2()
        button.init()
        val icon = stage.uiAtlas.requireImage("lock")
        button.setIcon(icon)
        button.width = 200f
        stage.addChild(button)
        button.validate()
        assertEquals(icon.height.toFloat(), button.height)
    }
}
