/*
 * Builds the lit windows of four downtown buildings and keeps their colors and animation in step
 * with the landscape context. On attach, each build method finds a building's display objects by
 * child name and collects optional lights, neon and snow sprites into shared lists. It then lays
 * out a grid of windows on a BuildingLights sheet and hands the building to setupBuilding. update
 * and updateLight read the context's moment, location, sky darkness and color arrays and push them
 * to every building and collected sprite. Context changes and play toggles run back through these
 * methods, and detach disposes the buildings and empties the lists so a later attach starts over.
 */
package city

import app.compat.DeviceUtils
import app.observable.LandscapeContextDelta
import rs.lib.mp.gl.display.TouchManager
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InputEvent
import yo.lib.gl.effects.building.Building
import yo.lib.gl.effects.building.lights.BlFactory
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Each build method looks up its b4_mc to b7_mc child by name in the inherited container, so those
 * children must exist when doAttach runs.
 */
class DowntownLandscape : LandscapePart("downtown_mc") {

    /**
     * Routes taps on the b4 neon sign to neonClickHandler; registerNeon adds the pair and
     * unregisterNeon clears it.
     */
    private val touchManager = TouchManager()
    /**
     * Filled by setupBuilding in the order doAttach calls the build methods (5, 4, 6, 7). These
     * lists are vars because doDetach swaps each one for a new empty list instead of clearing it.
     */
    private var buildings = ArrayList<Building>()
    /**
     * Night-only overlays; updateLight hides them whenever the sky is not dark.
     */
    private var lightSprites = ArrayList<DisplayObject>()
    private var neonSprites = ArrayList<DisplayObject>()
    /**
     * Tinted with the "snow" variant of the ground colors, not the plain ground colors used for
     * building bodies.
     */
    private var snowSprites = ArrayList<DisplayObject>()
    /**
     * One handler instance serves every registered neon sprite.
     */
    private val neonClickHandler: TouchManager.Handler = NeonClickHandler()

    init {
        // Same 1000 distance that updateLight passes when filling the ground color array.
        parallaxDistance = 1000f
    }

    /**
     * Runs once per building, after its build method has added every window. It syncs the new
     * lights with the current play state, moment and location, which update repeats later for all
     * buildings.
     */
    private fun setupBuilding(bd: Building) {
        buildings.add(bd)
        val lights = bd.lights
        lights.windowSheet.complete()
        lights.setPlay(isPlay)
        lights.moment = context.moment
        lights.locationInfo = context.getLocation().info
    }

    private fun buildDowntown4() {
        // If b4_mc is not a container, body stays b4_mc itself and no neon, lights or snow sprites
        // are collected.
        var body: DisplayObject? = container.getChildByName("b4_mc")
        if (body is DisplayObjectContainer) {
            val bodyC = body
            // Unlike the other children, neon_mc is required: the non-null cast fails if it is
            // absent or not a container.
            registerNeon(bodyC.getChildByName("neon_mc") as DisplayObjectContainer)
            bodyC.getChildByNameOrNull("lights_mc")?.let { lightSprites.add(it) }
            // body now points at body_mc. If body_mc is missing, body becomes null and
            // checkNotNull below throws IllegalStateException, so a b4_mc container must hold a
            // body_mc child.
            body = bodyC.getChildByNameOrNull("body_mc")
            if (body != null) {
                bodyC.getChildByNameOrNull("snow_mc")?.let { snowSprites.add(it) }
            }
        }
        checkNotNull(body)
        val lights = BuildingLights(438).apply {
            name = "Downtown 4"
            windowSheet.name = "Downtown 4"
            type = 2
        }
        val bd = Building(body, lights)
        var colorId: Int
        var lx: Float
        val windowWidth = 4.45f * vectorScale
        val windowHeight = 4.65f * vectorScale
        val lx1 = 5.85f * vectorScale
        val lx2 = 5.15f * vectorScale
        var y = 20.45f * vectorScale

        // Each of the 23 rows opens 10 rooms holding 19 windows: nine same-colored pairs plus one
        // single window. That gives 230 rooms and 437 windows in total.
        for (q in 0 until 23) {
            lights.windowSheet.currentRoomCount++
            colorId = BlFactory.randomiseBusinessWindowColor()
            lx = 2.7f * vectorScale
            lights.windowSheet.addWindow(colorId, lx, y, windowWidth, windowHeight)
            lights.windowSheet.addWindow(colorId, lx1 + lx, y, windowWidth, windowHeight)

            lights.windowSheet.currentRoomCount++
            colorId = BlFactory.randomiseBusinessWindowColor()
            lx = 14.4f * vectorScale
            lights.windowSheet.addWindow(colorId, lx, y, windowWidth, windowHeight)
            lights.windowSheet.addWindow(colorId, lx1 + lx, y, windowWidth, windowHeight)

            lights.windowSheet.currentRoomCount++
            colorId = BlFactory.randomiseBusinessWindowColor()
            lx = 26.05f * vectorScale
            lights.windowSheet.addWindow(colorId, lx, y, windowWidth, windowHeight)
            lights.windowSheet.addWindow(colorId, lx1 + lx, y, windowWidth, windowHeight)

            lights.windowSheet.currentRoomCount++
            colorId = BlFactory.randomiseBusinessWindowColor()
            lx = 37.7f * vectorScale
            lights.windowSheet.addWindow(colorId, lx, y, windowWidth, windowHeight)
            lights.windowSheet.addWindow(colorId, lx1 + lx, y, windowWidth, windowHeight)

            lights.windowSheet.currentRoomCount++
            colorId = BlFactory.randomiseBusinessWindowColor()
            lx = 49.35f * vectorScale
            lights.windowSheet.addWindow(colorId, lx, y, windowWidth, windowHeight)
            // The second window of this fifth pair is narrower, 2.65 instead of 4.45 scaled units.
            lights.windowSheet.addWindow(colorId, lx1 + lx, y, 2.65f * vectorScale, windowHeight)

            lights.windowSheet.currentRoomCount++
            colorId = BlFactory.randomiseBusinessWindowColor()
            lx = 59.45f * vectorScale
            lights.windowSheet.addWindow(colorId, lx, y, windowWidth, windowHeight)
            // From here on, pairs use the smaller 5.15 offset (lx2) between their two windows
            // instead of 5.85.
            lights.windowSheet.addWindow(colorId, lx2 + lx, y, windowWidth, windowHeight)

            lights.windowSheet.currentRoomCount++
            colorId = BlFactory.randomiseBusinessWindowColor()
            lx = 70.1f * vectorScale
            lights.windowSheet.addWindow(colorId, lx, y, windowWidth, windowHeight)
            lights.windowSheet.addWindow(colorId, lx2 + lx, y, windowWidth, windowHeight)

            lights.windowSheet.currentRoomCount++
            colorId = BlFactory.randomiseBusinessWindowColor()
            lx = 80.8f * vectorScale
            lights.windowSheet.addWindow(colorId, lx, y, windowWidth, windowHeight)
            lights.windowSheet.addWindow(colorId, lx2 + lx, y, windowWidth, windowHeight)

            lights.windowSheet.currentRoomCount++
            colorId = BlFactory.randomiseBusinessWindowColor()
            lx = 91.5f * vectorScale
            lights.windowSheet.addWindow(colorId, lx, y, windowWidth, windowHeight)
            lights.windowSheet.addWindow(colorId, lx2 + lx, y, windowWidth, windowHeight)

            lights.windowSheet.currentRoomCount++
            lights.windowSheet.addWindow(BlFactory.randomiseBusinessWindowColor(), 102.15f * vectorScale, y, windowWidth, windowHeight)

            // Rows 19 and 21 are followed by a 7.05-unit step instead of 8.55, pulling the next
            // row up.
            if (q == 19 || q == 21) {
                y -= 1.5f * vectorScale
            }
            y += 8.55f * vectorScale
        }
        setupBuilding(bd)
    }

    private fun buildDowntown5() {
        var body: DisplayObject? = container.getChildByName("b5_mc")
        if (body is DisplayObjectContainer) {
            val bodyC = body
            // As in buildDowntown4, a container without body_mc leaves body null and fails
            // checkNotNull. The lights and snow sprites are collected only when body_mc exists.
            body = bodyC.getChildByNameOrNull("body_mc")
            if (body != null) {
                bodyC.getChildByNameOrNull("lights_mc")?.let { lightSprites.add(it) }
                bodyC.getChildByNameOrNull("snow_mc")?.let { snowSprites.add(it) }
            }
        }
        val lights = BuildingLights(283).apply {
            name = "Downtown 5"
            windowSheet.name = "Downtown 5"
            type = 2
        }
        checkNotNull(body)
        val bd = Building(body, lights)

        var colorId: Int
        val windowWidth = 11.45f * vectorScale
        val windowHeight = 7.25f * vectorScale
        val windowWidth1 = 4.65f * vectorScale
        var y = 43.7f * vectorScale

        // Rows 0 to 23 hold 4 rooms and 11 windows each, while rows 24 and 25 hold 2 rooms and 8
        // windows each. That totals 100 rooms and 280 windows.
        for (q in 0 until 26) {
            colorId = BlFactory.randomiseBusinessWindowColor()
            lights.windowSheet.currentRoomCount++
            var lx = 0f
            // All six windows of the first room share one color. The five narrow ones sit at x =
            // 1.9, 10.85, 19.8, 28.75 and 37.7 scaled units.
            repeat(5) {
                lights.windowSheet.addWindow(colorId, 1.9f * vectorScale + lx, y, windowHeight, windowWidth1)
                lx += 8.95f * vectorScale
            }
            lights.windowSheet.addWindow(colorId, 46.649998f * vectorScale, y, windowWidth, windowWidth1)

            colorId = BlFactory.randomiseBusinessWindowColor()
            lights.windowSheet.currentRoomCount++
            lights.windowSheet.addWindow(colorId, 61.65f * vectorScale, y, windowWidth, windowWidth1)
            lights.windowSheet.addWindow(colorId, 74.7f * vectorScale, y, windowWidth, windowWidth1)

            // The top two rows stop after the second room; the two rooms at x = 87.75 and beyond
            // are skipped.
            if (q < 24) {
                colorId = BlFactory.randomiseBusinessWindowColor()
                lights.windowSheet.currentRoomCount++
                lights.windowSheet.addWindow(colorId, 87.75f * vectorScale, y, windowWidth, windowWidth1)
                lights.windowSheet.addWindow(colorId, 100.8f * vectorScale, y, windowWidth, windowWidth1)

                colorId = BlFactory.randomiseBusinessWindowColor()
                lights.windowSheet.currentRoomCount++
                lights.windowSheet.addWindow(colorId, 113.85f * vectorScale, y, windowWidth, windowWidth1)
            }
            y += (vectorScale * 7.0).toFloat()
        }
        setupBuilding(bd)
    }

    private fun buildDowntown6() {
        var body = container.getChildByName("b6_mc")
        if (body is DisplayObjectContainer) {
            val bodyC = body
            // Without body_mc, the b6_mc object itself is used as the building body and no snow
            // sprite is collected.
            val bodyMc = bodyC.getChildByNameOrNull("body_mc")
            if (bodyMc != null) {
                bodyC.getChildByNameOrNull("snow_mc")?.let { snowSprites.add(it) }
                body = bodyMc
            }
        }
        val lights = BuildingLights(129).apply {
            name = "Downtown 6"
            windowSheet.name = "Downtown 6"
            type = 2
        }
        val bd = Building(body, lights)

        var colorId: Int
        var windowHeight: Float
        val windowWidth1 = 2.9f * vectorScale
        val windowWidth = 4.05f * vectorScale
        val windowWidth2 = 9.4f * vectorScale
        val windowWidth3 = 4.65f * vectorScale
        var y = 7.05f * vectorScale

        // Row 0 has 6 rooms and 8 windows. Rows 1 to 10 each add three more rooms on the right,
        // for 9 rooms and 12 windows. Colors mix living and duty palettes.
        for (q in 0 until 11) {
            // the first row has taller windows
            if (q == 0) {
                windowHeight = windowWidth2
            } else {
                windowHeight = windowWidth3
            }

            lights.windowSheet.currentRoomCount++
            colorId = BlFactory.randomiseLivingWindowColor()
            lights.windowSheet.addWindow(colorId, 4.45f * vectorScale, y, windowWidth1, windowHeight)
            lights.windowSheet.addWindow(colorId, 11.1f * vectorScale, y, windowWidth1, windowHeight)

            lights.windowSheet.currentRoomCount++
            lights.windowSheet.addWindow(BlFactory.randomiseLivingWindowColor(), 18.45f * vectorScale, y, windowWidth1, windowHeight)

            lights.windowSheet.currentRoomCount++
            lights.windowSheet.addWindow(BlFactory.randomiseDutyWindowColor(), 31.05f * vectorScale, y, windowWidth1, windowHeight)

            lights.windowSheet.currentRoomCount++
            lights.windowSheet.addWindow(BlFactory.randomiseDutyWindowColor(), 76.35f * vectorScale, y, windowWidth, windowHeight)

            lights.windowSheet.currentRoomCount++
            lights.windowSheet.addWindow(BlFactory.randomiseLivingWindowColor(), 93.95f * vectorScale, y, windowWidth, windowHeight)

            lights.windowSheet.currentRoomCount++
            colorId = BlFactory.randomiseLivingWindowColor()
            lights.windowSheet.addWindow(colorId, 104.25f * vectorScale, y, windowWidth, windowHeight)
            lights.windowSheet.addWindow(colorId, 113.55f * vectorScale, y, windowWidth, windowHeight)

            // The rightmost block of rooms, from x = 141.9, is left out of the taller first row.
            if (q != 0) {
                lights.windowSheet.currentRoomCount++
                lights.windowSheet.addWindow(BlFactory.randomiseLivingWindowColor(), 141.9f * vectorScale, y, windowWidth, windowHeight)

                lights.windowSheet.currentRoomCount++
                colorId = BlFactory.randomiseLivingWindowColor()
                lights.windowSheet.addWindow(colorId, 151f * vectorScale, y, windowWidth, windowHeight)
                lights.windowSheet.addWindow(colorId, 159.25f * vectorScale, y, windowWidth, windowHeight)

                lights.windowSheet.currentRoomCount++
                lights.windowSheet.addWindow(BlFactory.randomiseDutyWindowColor(), 170.75f * vectorScale, y, windowWidth, windowHeight)
            }

            y += 9.95f * vectorScale
            // After row 0, y jumps to 21.65 rather than 7.05 + 9.95 = 17.0, leaving room for the
            // taller first-row windows. Later rows sit at 21.65 + 9.95k.
            if (q == 0) {
                y = 21.65f * vectorScale
            }
        }
        setupBuilding(bd)
    }

    private fun buildDowntown7() {
        var y: Float
        var body = container.getChildByName("b7_mc")
        if (body is DisplayObjectContainer) {
            val bodyC = body
            // The as Bitmap2? cast fails if body_mc exists but is some other kind of display
            // object.
            val bodyMc = bodyC.getChildByNameOrNull("body_mc") as Bitmap2?
            if (bodyMc != null) {
                bodyC.getChildByNameOrNull("lights_mc")?.let { lightSprites.add(it) }
                bodyC.getChildByNameOrNull("snow_mc")?.let { snowSprites.add(it) }
                body = bodyMc
            }
        }
        val lights = BuildingLights(254).apply {
            name = "Downtown 7"
            windowSheet.name = "Downtown 7"
            type = 2
        }
        val bd = Building(body, lights)

        var lx: Float
        var lx2: Float
        val windowWidth = 6.05f * vectorScale
        val windowWidth1 = 5.7f * vectorScale
        val windowHeight = 4f * vectorScale
        y = 14.3f * vectorScale

        // Each of the 23 rows has 11 single-window rooms: four at x = 3.45 + 10.2j and seven at x
        // = 49.75 + 10.85j, 253 windows in all.
        for (i in 0 until 23) {
            lx = 3.45f * vectorScale
            for (j in 0 until 4) {
                lights.windowSheet.currentRoomCount++
                lights.windowSheet.addWindow(BlFactory.randomiseBusinessWindowColor(), lx, y, windowWidth1, windowHeight)
                lx += 10.2f * vectorScale
            }
            lx2 = 49.75f * vectorScale
            for (j in 0 until 7) {
                lights.windowSheet.currentRoomCount++
                lights.windowSheet.addWindow(BlFactory.randomiseBusinessWindowColor(), lx2, y, windowWidth, windowHeight)
                lx2 += 10.849998f * vectorScale
            }
            y += 7f * vectorScale
        }
        setupBuilding(bd)
    }

    /**
     * Every neon sprite is made interactive and tinted by updateLight. It gets a tap handler only
     * when context.mode is not 4.
     */
    private fun registerNeon(neon: DisplayObjectContainer) {
        neonSprites.add(neon)
        neon.setInteractive(true)
        // the neon sign does not react to clicks in mode 4
        if (context.mode != 4) {
            touchManager.add(neon, neonClickHandler)
        }
    }

    private fun releaseNeon() {
        // Looks the neon sprite up again by name, so b4_mc and its neon_mc child must still be
        // present at detach time.
        val body = container.getChildByName("b4_mc") as DisplayObjectContainer
        unregisterNeon(body.getChildByName("neon_mc") as DisplayObjectContainer)
    }

    private fun unregisterNeon(neon: DisplayObjectContainer) {
        // removeAll drops every handler in touchManager. The mode check mirrors the one in
        // registerNeon.
        if (context.mode != 4) {
            touchManager.removeAll()
        }
    }

    /**
     * Full refresh: re-syncs moment, location and play state on every building, then recolors
     * everything through updateLight.
     */
    private fun update() {
        val n = buildings.size
        for (i in 0 until n) {
            val bd = buildings[i]
            val lights = bd.lights
            lights.moment = context.moment
            lights.locationInfo = context.getLocation().info
            lights.setPlay(isPlay)
        }
        updateLight()
    }

    private fun updateLight() {
        // Decides both whether lights_mc overlays are shown and whether they are recolored.
        val isNight = context.skyLightModel.isDark()
        // The two color arrays are buffers owned by the shared stage instance and are refilled on
        // every call, not kept by this class.
        val stage = CoreStage.getInstance()
        val groundTransform = stage.v
        val lightTransform = stage.v2
        // Ground colors are filled for distance 1000 and light colors for distance 200 under the
        // "light" key.
        context.fillColorArray(groundTransform, 1000f)
        context.fillColorArray(lightTransform, 200f, "light")
        // Building bodies take the ground colors, and each building's lights take the light colors
        // through updateAirColorTransform.
        for (building in buildings) {
            DisplayUtil.applyColorTransform(building.dob, groundTransform)
            building.lights.updateAirColorTransform(lightTransform)
        }
        for (lightSprite in lightSprites) {
            lightSprite.isVisible = isNight
            if (isNight) {
                DisplayUtil.applyColorTransform(lightSprite, lightTransform)
            }
        }
        // Neon is recolored whatever the time of day and is never hidden here.
        for (neonSprite in neonSprites) {
            DisplayUtil.applyColorTransform(neonSprite, lightTransform)
        }
        // This overwrites groundTransform, so it must stay after the building loop; moving it
        // earlier would tint the building bodies with snow colors.
        context.fillColorArray(groundTransform, 1000f, "snow")
        for (snowSprite in snowSprites) {
            DisplayUtil.applyColorTransform(snowSprite, groundTransform)
        }
    }

    /**
     * Build order fixes the order of the buildings list. update must follow the builds so that
     * every building and sprite receives the current colors once.
     */
    override fun doAttach() {
        buildDowntown5()
        buildDowntown4()
        buildDowntown6()
        buildDowntown7()
        update()
    }

    override fun doDetach() {
        // The neon handler is removed before the buildings are disposed.
        releaseNeon()
        val n = buildings.size
        for (i in 0 until n) {
            val bd = buildings[i]
            bd.dispose()
        }
        // Fresh lists drop every reference from this attach, so a later doAttach cannot collect
        // duplicate sprites.
        buildings = ArrayList()
        lightSprites = ArrayList()
        neonSprites = ArrayList()
        snowSprites = ArrayList()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // A full delta re-syncs time, location and play state. A light-only delta just recolors,
        // and any other delta is ignored.
        if (delta.all) {
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    /**
     * Only building lights follow play state; sprites have no animation to toggle.
     */
    override fun doPlay(play: Boolean) {
        val n = buildings.size
        for (i in 0 until n) {
            val bd = buildings[i]
            bd.lights.setPlay(play)
        }
    }

    companion object

    /**
     * Any tap on a registered neon sprite opens one fixed web address through DeviceUtils.openUrl,
     * ignoring the event's details.
     */
    private class NeonClickHandler : TouchManager.Handler() {
        override fun handle(event: InputEvent) {
            DeviceUtils.openUrl("http://weather-vendor.example?ref=airport_neon")
        }
    }

}
