/*
 * Overlays lit windows on one building group. On attach it adds a BuildingLights child and fills
 * that child's window sheet from four window grids placed at fixed points. It completes the sheet
 * only after all four grids are added, then passes the current moment, location and light colour
 * to the lights. A full context change repeats the whole sync, a light change repeats only the
 * colour pass, and play state is passed on to the lights. Grid coordinates are in unscaled units
 * multiplied by vectorScale.
 */
package city

import kotlin.math.ceil

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage

import yo.lib.gl.effects.building.lights.BlFactory
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.gl.effects.building.lights.BuildingWindowSheet
import yo.lib.mp.gl.landscape.core.LandscapePart
import app.observable.LandscapeContextDelta

class OzerkiBuildings : LandscapePart("ozerki_mc") {
    /**
     * The lights' own window sheet, taken in doAttach; the four grid methods fill it before it is
     * completed.
     */
    private lateinit var sheet: BuildingWindowSheet

    private lateinit var lights: BuildingLights

    init {
        this.parallaxDistance = 1000f
    }

    /**
     * First grid, 12 rows of 2 rooms, each room two windows: 24 rooms and 48 windows. The room
     * stride is (4.5 + 1) * 2 = 11 units and the row step is 2.5 + 2.4 = 4.9 units.
     */
    private fun addFirstWindowRows() {
        val vectorScale = this.vectorScale
        var y = 90f * vectorScale
        val windowW = 4.5f * vectorScale
        val windowH = 2.5f * vectorScale
        val margin = 1f * vectorScale
        val ymargin = 2.4f * vectorScale
        val rowCount = 12
        val colCount = 2
        for (iRow in 0 until rowCount) {
            var x = (308.9f) * vectorScale
            for (iCol in 0 until colCount) {
                val color = BlFactory.randomiseDistantWindowColor()
                // The room counter rises once per room, before that room's windows are added, and
                // both windows share one random colour.
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, ceil(windowW), ceil(windowH))
                // Only the width and height are rounded up with ceil; the x and y positions stay
                // fractional.
                sheet.addWindow(color, x + windowW + margin, y, ceil(windowW), ceil(windowH))
                // This skips both windows and the gap after the second, so neighbouring rooms are
                // one margin apart.
                x += (windowW + margin) * 2
            }
            y += windowH + ymargin
        }
    }

    /**
     * Second grid, 8 rows of 3 rooms: 24 rooms and 48 windows, with a row step of 2.7 + 2.1 = 4.8
     * units.
     */
    private fun addSecondWindowRows() {
        val vectorScale = this.vectorScale
        var y = 90.5f * vectorScale
        val windowW = 4.5f * vectorScale
        val windowH = 2.7f * vectorScale
        val margin = 1f * vectorScale
        val ymargin = 2.1f * vectorScale
        val rowCount = 8
        val colCount = 3
        for (iRow in 0 until rowCount) {
            var x = (453.95f) * vectorScale
            for (iCol in 0 until colCount) {
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, ceil(windowW), ceil(windowH))
                sheet.addWindow(color, x + windowW + margin, y, ceil(windowW), ceil(windowH))
                x += (windowW + margin) * 2
            }
            y += windowH + ymargin
        }
    }

    /**
     * Third grid, 19 rows of 3 rooms. The last room in each row has one window, so 57 rooms give
     * 19 * 5 = 95 windows.
     */
    private fun addThirdWindowRows() {
        val vectorScale = this.vectorScale
        var y = 36.6f * vectorScale
        val windowW = 4.5f * vectorScale
        val windowH = 2.7f * vectorScale
        val margin = 1f * vectorScale
        val ymargin = 2.1f * vectorScale
        val rowCount = 19
        val colCount = 3
        for (iRow in 0 until rowCount) {
            var x = (496f) * vectorScale
            for (iCol in 0 until colCount) {
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, ceil(windowW), ceil(windowH))
                // In the last column only the left window is drawn, but x still advances by a full
                // room stride.
                if (iCol != colCount - 1) {
                    sheet.addWindow(color, x + windowW + margin, y, ceil(windowW), ceil(windowH))
                }
                x += (windowW + margin) * 2
            }
            y += windowH + ymargin
        }
    }

    /**
     * Fourth grid, 10 rows of 6 rooms: 60 rooms. The last room in a row has one window, so there
     * are 10 * 11 = 110 windows.
     */
    private fun addFourthWindowRows() {
        val vectorScale = this.vectorScale
        var y = 116.6f * vectorScale
        val windowW = 4.5f * vectorScale
        val windowH = 2.7f * vectorScale
        val margin = 1f * vectorScale
        val ymargin = 2.1f * vectorScale
        val rowCount = 10
        val colCount = 6
        for (iRow in 0 until rowCount) {
            var x = (767.3f) * vectorScale
            for (iCol in 0 until colCount) {
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, ceil(windowW), ceil(windowH))
                if (iCol != colCount - 1) {
                    sheet.addWindow(color, x + windowW + margin, y, ceil(windowW), ceil(windowH))
                }
                x += (windowW + margin) * 2
            }
            y += windowH + ymargin
        }
    }

    /**
     * Pushes the time and location data to the lights, then runs the colour pass.
     */
    private fun update() {
        lights.moment = context.moment
        val location = context.getLocation()
        lights.locationInfo = location.info
        updateLight()
    }

    /**
     * If a body_mc child exists, the body and any snow_mc child are tinted; without body_mc the
     * whole container is tinted.
     */
    private fun updateLight() {
        val container = container
        var child: DisplayObject = container
        val fishContainer = container.getChildByNameOrNull("body_mc")
        if (fishContainer != null) {
            child = fishContainer
            val snowContainer = container.getChildByNameOrNull("snow_mc")
            if (snowContainer != null) {
                setDistanceColorTransform(snowContainer, 1000f, "snow")
            }
        }
        setDistanceColorTransform(child, 1000f)
        val rgb = Stage.getCurrent().v
        // The array from the current stage is filled with the distance-1000 light colour and
        // passed to the lights as their air colour transform.
        context.fillColorArray(rgb, 1000f, "light")
        lights.updateAirColorTransform(rgb)
    }

    override fun doAttach() {
        // A new lights object is built on each attach, and doDetach disposes it.
        lights = BuildingLights(302)
        sheet = lights.windowSheet
        lights.name = "Ozerki"
        val container = container
        container.addChild(lights)
        addFirstWindowRows()
        addSecondWindowRows()
        addThirdWindowRows()
        addFourthWindowRows()
        sheet.complete()
        // The sheet's name is copied from the lights after the sheet is completed.
        sheet.name = lights.name
        update()
    }

    override fun doDetach() {
        val container = container
        container.removeChild(lights)
        lights.dispose()
    }

    /**
     * update already ends with updateLight, so a full change returns early to avoid a second
     * colour pass.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all) {
            update()
            return
        }
        if (delta.light) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        lights.setPlay(play)
    }

}
