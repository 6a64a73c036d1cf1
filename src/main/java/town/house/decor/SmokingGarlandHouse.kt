/*
 * Builds a house scene part with chimney smoke, two garlands, a clock and a set of rooms with two
 * doors. The init block adds the decorative children, each placed at the house's own distance of
 * 310. doAddRooms creates the rooms from named window parts and puts both doors into the room
 * built for w14.
 */
package town.house.decor

import garland.GarlandPart
import rs.lib.mp.pixi.Point2
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.clock.ClockPart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class SmokingGarlandHouse(path: String) : SimpleHousePart(path, 310f) {
    lateinit var door1: Door
    lateinit var door2: Door


    init {
        HouseSmokePart.add(this, 228f, 6f, getDistance())

        // The static garland has two phases and no blink interval set here, while the second
        // garland cycles four phases with blinkInterval 0.5.
        GarlandPart("garlandStatic").apply {
            distance = 310f
            setPhaseCount(2)
            this@SmokingGarlandHouse.add(this)
        }

        GarlandPart("garland").apply {
            distance = 310f
            setPhaseCount(4)
            blinkInterval = 0.5f
            this@SmokingGarlandHouse.add(this)
        }

        val clock = ClockPart("clock", 310f)
        add(clock)
    }

    override fun doAddRooms() {
        val roomF = house.roomFactory

        val attic = roomF.atticClassic("w1")
        attic.addChild(SimpleWindow(attic, "w2"))

        roomF.atticClassic("w3")
        roomF.livingClassic("w4")

        val living = roomF.livingClassic("w5")
        roomF.windowClassic(living, "w6")
        val living2 = roomF.livingClassic("w7")
        roomF.windowClassic(living2, "w8")
        roomF.windowClassic(living2, "w9")
        val living3 = roomF.livingClassic("w10")
        roomF.windowClassic(living3, "w11")
        val live4 = roomF.livingClassic("w12")

        roomF.windowClassic(live4, "w13")
        val living4 = roomF.livingClassic("w14")

        door1 = Door(living4, "door1")
        door1.openSoundName = "door_open-02"
        door1.closeSoundName = "door_close-01"
        // Enter points are given in vector units and scaled by vectorScale, e.g. door1 at 552 by
        // 1030 and door2 42 units to its right; door1 also uses a wider enter radius, 8 against 4.
        door1.enterScreenPoint = Point2(552 * vectorScale, 1030 * vectorScale)
        door1.enterRadius = 8
        door1.controller.pivotAxis = 2
        living4.addChild(door1)

        door2 = Door(living4, "door2")
        door2.openSoundName = "door_open-02"
        door2.closeSoundName = "door_close-01"
        door2.enterScreenPoint = Point2(594 * vectorScale, 1030 * vectorScale)
        door2.enterRadius = 4
        // Only door2 limits its swing with maxAngle 120; door1 keeps the controller's default.
        door2.controller.maxAngle = 120f
        door2.controller.pivotAxis = 2
        living4.addChild(door2)

        val furside = roomF.livingClassic("w15")
        roomF.windowClassic(furside, "w16")
    }
}
