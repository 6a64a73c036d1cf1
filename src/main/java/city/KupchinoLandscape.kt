/*
 * Builds a distant block of flats by scattering lit windows on a BuildingLights window sheet, and
 * keeps their look in step with the landscape context. On attach it creates the lights, adds them
 * to the container, fills the sheet from twelve grid methods, completes the sheet, then pushes
 * moment, location and air color. In each grid, every room is counted and gets one or two windows
 * of a single random color. Context changes either redo the whole update or only the tint, and
 * detach removes and disposes the lights.
 */
package city

import kotlin.math.ceil
import app.observable.LandscapeContextDelta
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.effects.building.lights.BlFactory
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.gl.effects.building.lights.BuildingWindowSheet
import yo.lib.mp.gl.landscape.core.LandscapePart

class KupchinoLandscape : LandscapePart("kupchino_mc") {

    /**
     * Set only in doAttach; update, doPlay and doDetach read it, so calling any of them before
     * attach throws UninitializedPropertyAccessException.
     */
    private lateinit var lights: BuildingLights
    /**
     * Points at the lights' own window sheet, which every fillGrid method writes into, so it must
     * be assigned before the first fill call.
     */
    private lateinit var sheet: BuildingWindowSheet

    init {
        // The same 1500 distance is passed to every color transform in updateLight.
        parallaxDistance = 1500f
    }

    /**
     * 21 rows of 3 rooms, with the last room one window wide, so 5 windows per row. Each room
     * steps x by (w + dx) * 2 = 9 and each row steps y by h + dy = 4.1 at scale 1. Here windows
     * are 2 tall and sizes are not rounded.
     */
    private fun fillGrid1() {
        val vectorScale = vectorScale
        var y = 35.9f * vectorScale
        val w = 3.5f * vectorScale
        val h = 2f * vectorScale
        val dx = 1f * vectorScale
        val dy = 2.1f * vectorScale
        for (j in 0..20) {
            var x = 308.9f * vectorScale
            var i = 0
            while (i < 3) {
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, w, h)
                // Leaves the last room of the row with a single window.
                if (i != 2) {
                    sheet.addWindow(color, x + w + dx, y, w, h)
                }
                x += (w + dx) * 2
                i++
            }
            y += h + dy
        }
    }

    /**
     * 12 rows of 3 rooms, with the last room single. Sizes are rounded up but positions are not:
     * at scale 1 a window is drawn 4 × 2 while the next one still starts 4.5 along, leaving a 0.5
     * gap.
     */
    private fun fillGrid7() {
        val vectorScale = vectorScale
        var y = 76.65f * vectorScale
        val w = 3.5f * vectorScale
        val h = 1.5f * vectorScale
        val dx = 1 * vectorScale
        val dy = 2.1f * vectorScale
        val w1 = kotlin.math.ceil(w)
        val h1 = kotlin.math.ceil(h)
        for (j in 0..11) {
            var x = 458.05f * vectorScale
            var i = 0
            while (i < 3) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x, y, w1, h1)
                if (i != 2) {
                    sheet.addWindow(color, x + w + dx, y, w1, h1)
                }
                x += (w + dx) * 2
                i++
            }
            y += h + dy
        }
    }

    /**
     * 5 rows of 6 two-window rooms, 60 windows in all; only the height is rounded up, so width
     * stays fractional.
     */
    private fun fillGrid8() {
        val vectorScale = vectorScale
        var y = 131.85f * vectorScale
        val w = 3.5f * vectorScale
        val h = 1.5f * vectorScale
        val dx = 1 * vectorScale
        val dy = 2.1f * vectorScale
        val h1 = ceil(h)
        for (j in 0..4) {
            var x = 774.1f * vectorScale
            for (i in 0..5) {
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, w, h1)
                sheet.addWindow(color, x + w + dx, y, w, h1)
                x += (w + dx) * 2
            }
            y += h + dy
        }
    }

    /**
     * 18 rows of 2 rooms, where the second room has one window, giving 3 windows per row.
     */
    private fun fillGrid9() {
        val vectorScale = vectorScale
        var y = 123.5f * vectorScale
        val w = 3.5f * vectorScale
        val h = 1.5f * vectorScale
        val dx = 1 * vectorScale
        val dy = 2.1f * vectorScale
        val h1 = ceil(h)
        for (j in 0..17) {
            var x = 951.4f * vectorScale
            var i = 0
            while (i < 2) {
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, w, h1)
                if (i != 1) {
                    sheet.addWindow(color, x + w + dx, y, w, h1)
                }
                x += (w + dx) * 2
                i++
            }
            y += h + dy
        }
    }

    /**
     * The inner range 0..0 runs once, so each of the 21 rows is a single two-window room.
     */
    private fun fillGrid10() {
        val vectorScale = vectorScale
        var y = 114.55f * vectorScale
        val w = 3.5f * vectorScale
        val h = 1.5f * vectorScale
        val dx = 1 * vectorScale
        val dy = 2.1f * vectorScale
        val w1 = ceil(w)
        val h1 = ceil(h)
        for (j in 0..20) {
            var x = 965.6f * vectorScale
            for (i in 0..0) {
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, w1, h1)
                sheet.addWindow(color, x + w + dx, y, w1, h1)
                x += (w + dx) * 2
            }
            y += h + dy
        }
    }

    /**
     * Starts on the same row height as fillGrid10 but further right: 10 rows of 3 two-window
     * rooms.
     */
    private fun fillGrid11() {
        val vectorScale = vectorScale
        var y = 114.55f * vectorScale
        val w = 3.5f * vectorScale
        val h = 1.5f * vectorScale
        val dx = 1 * vectorScale
        val dy = 2.1f * vectorScale
        val w1 = kotlin.math.ceil(w)
        val h1 = kotlin.math.ceil(h)
        for (j in 0..9) {
            var x = 975.9f * vectorScale
            for (i in 0..2) {
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, w1, h1)
                sheet.addWindow(color, x + w + dx, y, w1, h1)
                x += (w + dx) * 2
            }
            y += h + dy
        }
    }

    /**
     * 16 rows of 9 two-window rooms, 18 windows per row.
     */
    private fun fillGrid12() {
        val vectorScale = vectorScale
        var y = 152 * vectorScale
        val w = 3.5f * vectorScale
        val h = 1.5f * vectorScale
        val dx = 1 * vectorScale
        val dy = 2.1f * vectorScale
        val w1 = kotlin.math.ceil(w)
        val h1 = kotlin.math.ceil(h)
        for (j in 0..15) {
            var x = 975.8f * vectorScale
            for (i in 0..8) {
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, w1, h1)
                sheet.addWindow(color, x + w + dx, y, w1, h1)
                x += (w + dx) * 2
            }
            y += h + dy
        }
    }

    /**
     * 16 rows of 9 rooms with the last one single, 17 windows per row.
     */
    private fun fillGrid2() {
        val vectorScale = vectorScale
        var y = 152 * vectorScale
        val w = 3.5f * vectorScale
        val h = 1.5f * vectorScale
        val dx = 1 * vectorScale
        val dy = 2.1f * vectorScale
        val w1 = ceil(w)
        val h1 = ceil(h)
        for (j in 0..15) {
            var x = 1058.95f * vectorScale
            var i = 0
            while (i < 9) {
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, w1, h1)
                if (i != 8) {
                    sheet.addWindow(color, x + w + dx, y, w1, h1)
                }
                x += (w + dx) * 2
                i++
            }
            y += h + dy
        }
    }

    /**
     * 35 rows, each a run of n regular rooms, a dx gap, then n1 narrow rooms. At scale 1 a narrow
     * window is 1.4 wide, rounded up to 2, and spaced by dnx = 0.4, so each narrow room advances x
     * by (1.4 + 0.4) * 2 = 3.6.
     */
    private fun fillGrid3() {
        val vectorScale = vectorScale
        var y = 24.55f * vectorScale
        val w = 3.5f * vectorScale
        val h = 1.5f * vectorScale
        val dx = 1 * vectorScale
        val dy = 2.1f * vectorScale
        val n = 5
        val n1 = 5
        val w1 = ceil(w)
        val h1 = ceil(h)
        // Narrow windows are 2/5 of the regular width
        val nw1 = ceil(w * 2 / n)
        // Narrow gaps shrink by the same factor as narrow widths; both divide by n even when n1
        // differs.
        val dnx = dx * 2 / n
        for (j in 0..34) {
            var x = 1003 * vectorScale
            for (i in 0 until n) {
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, w1, h1)
                sheet.addWindow(color, x + w + dx, y, w1, h1)
                x += (w + dx) * 2
            }
            // At scale 1 the regular run ends at 1003 + 5 * 9 = 1048, so the narrow run starts at
            // 1049.
            x += dx
            for (i in 0 until n1) {
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, nw1, h1)
                sheet.addWindow(color, x + w * 2 / n + dnx, y, nw1, h1)
                x += (w * 2 / n + dnx) * 2
            }
            y += h + dy
        }
    }

    /**
     * 15 rows of 4 two-window rooms.
     */
    private fun fillGrid4() {
        val vectorScale = vectorScale
        var y = 160 * vectorScale
        val w = 3.5f * vectorScale
        val h = 1.5f * vectorScale
        val dx = 1 * vectorScale
        val dy = 2.1f * vectorScale
        val w1 = ceil(w)
        val h1 = ceil(h)
        for (j in 0..14) {
            var x = 1136.95f * vectorScale
            for (i in 0..3) {
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, w1, h1)
                sheet.addWindow(color, x + w + dx, y, w1, h1)
                x += (w + dx) * 2
            }
            y += h + dy
        }
    }

    /**
     * 22 rows of 6 rooms with the last room single, 11 windows per row.
     */
    private fun fillGrid5() {
        val vectorScale = vectorScale
        var y = 138.4f * vectorScale
        val w = 3.5f * vectorScale
        val h = 1.5f * vectorScale
        val dx = 1 * vectorScale
        val dy = 2.1f * vectorScale
        val w1 = ceil(w)
        val h1 = ceil(h)
        for (j in 0..21) {
            var x = 1190.8f * vectorScale
            for (i in 0..5) {
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, w1, h1)
                if (i != 5) {
                    sheet.addWindow(color, x + w + dx, y, w1, h1)
                }
                x += (w + dx) * 2
            }
            y += h + dy
        }
    }

    /**
     * 21 rows of 3 two-window rooms.
     */
    private fun fillGrid6() {
        val vectorScale = vectorScale
        var y = 149.7f * vectorScale
        val w = 3.5f * vectorScale
        val h = 1.5f * vectorScale
        val dx = 1 * vectorScale
        val dy = 2.1f * vectorScale
        val w1 = ceil(w)
        val h1 = ceil(h)
        for (j in 0..20) {
            var x = 1245.15f * vectorScale
            for (i in 0..2) {
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.currentRoomCount++
                sheet.addWindow(color, x, y, w1, h1)
                sheet.addWindow(color, x + w + dx, y, w1, h1)
                x += (w + dx) * 2
            }
            y += h + dy
        }
    }

    /**
     * Copies the current moment and location info into the lights before retinting, so one call
     * brings both time and color up to date.
     */
    private fun update() {
        val lights = lights
        lights.moment = context.moment
        lights.locationInfo = context.getLocation().info
        updateLight()
    }

    /**
     * When the container has a body_mc child, only that child takes the distance tint and an
     * optional snow_mc child gets its own snow tint. Without body_mc the whole container is
     * tinted.
     */
    private fun updateLight() {
        val pc = container
        var target: DisplayObject = pc
        val bodyMc = pc.getChildByNameOrNull("body_mc")
        if (bodyMc != null) {
            val snowMc = pc.getChildByNameOrNull("snow_mc")
            if (snowMc != null) {
                setDistanceColorTransform(snowMc, 1500f, "snow")
            }
            target = bodyMc
        }
        setDistanceColorTransform(target, 1500f)
        // The "light" transform is written into the stage's shared array and passed straight to
        // the lights, so it is not kept.
        val rgb = Stage.getCurrent().v
        context.fillColorArray(rgb, 1500f, "light")
        lights.updateAirColorTransform(rgb)
    }

    /**
     * Order matters here. The sheet is taken from the lights before any fill call, sheet.complete
     * runs only after all twelve grids, and update runs last so the lights start with the current
     * moment and tint.
     */
    override fun doAttach() {
        val lights = BuildingLights(2154)
        lights.name = "Kupchino"
        container.addChild(lights)
        sheet = lights.windowSheet
        // The sheet takes the lights' name.
        sheet.name = lights.name
        this.lights = lights
        fillGrid1()
        fillGrid7()
        fillGrid8()
        fillGrid9()
        fillGrid10()
        fillGrid11()
        fillGrid12()
        fillGrid2()
        fillGrid3()
        fillGrid4()
        fillGrid5()
        fillGrid6()
        // Called once, after the last window has been added.
        sheet.complete()
        update()
    }

    /**
     * Removes the lights from the display tree before disposing them.
     */
    override fun doDetach() {
        container.removeChild(lights)
        lights.dispose()
    }

    /**
     * A full change takes priority. The else-if avoids a second updateLight, since update already
     * ends with one.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all) {
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    /**
     * Play state is forwarded straight to the lights.
     */
    override fun doPlay(play: Boolean) {
        lights.setPlay(play)
    }

    companion object
}
