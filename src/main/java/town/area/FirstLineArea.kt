/*
 * Builds one town area in two phases. doInit creates the house, a bench and fence and shadow
 * static parts, placing each by authored depths times vectorScale. doStart registers the area's
 * gate, house door and bench with the shared StreetLife and starts an AreaMenController over them.
 * street is lateinit and is not assigned here, so it must be set before doStart, which also needs
 * the house and bench from doInit.
 */
package town.area

import app.core.FloatRange
import yo.lib.gl.stage.landscape.parts.ShadowPart
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.street.DoorLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.StaticPart

class FirstLineArea(private val streetLife: StreetLife) : LandscapePart(null) {
    lateinit var house: FirstLineHouse
    lateinit var bench: BenchPart
    lateinit var street: Street
    lateinit var gateLocation: FirstLineGate
    lateinit var doorLocation: DoorLocation
    lateinit var menController: AreaMenController

    override fun doInit() {
        val vectorScale = vectorScale
        house = FirstLineHouse("first_line_house_2", 245f)
        add(house)
        house.setVisible(getVisible())

        bench = BenchPart("bench1", 245f, 2)
        // For example, vectorScale 2 gives a bench z of 1860.1936.
        bench.z = 930.0968f * vectorScale
        bench.setPseudoZ(bench.z)
        bench.seatScreenY = 1101f * vectorScale
        bench.setScreenXRange(FloatRange(170f * vectorScale, 190f * vectorScale))
        add(bench)

        val fence2 = StaticPart("fence2", 245f)
        // fence2 and fence3 share this depth; fence5 gets no pseudo-z here.
        val fenceZ = 860f * vectorScale
        fence2.setPseudoZ(fenceZ)
        add(fence2)

        val fence3 = StaticPart("fence3", 245f)
        fence3.setPseudoZ(fenceZ)
        add(fence3)

        val fence4 = StaticPart("fence4", 245f)
        fence4.setPseudoZ(974 * vectorScale)
        add(fence4)

        val fence5 = StaticPart("fence5", 245f)
        add(fence5)

        val shadow = ShadowPart("shadow", 245f)
        shadow.setPseudoZ(852 * vectorScale)
        add(shadow)
    }

    override fun doStart() {
        // FirstLineGate reads house and street from this area in its constructor, so both must
        // already be set.
        gateLocation = FirstLineGate(this, "area2")
        streetLife.addGateLocation(gateLocation)
        doorLocation = DoorLocation(streetLife, house.getDoor(), "area2.house.door")
        streetLife.addEntranceLocation(doorLocation)
        streetLife.addBench(bench)
        // The last argument equals the fence depth used by fence2 and fence3 in doInit.
        menController = AreaMenController(street, bench, doorLocation, gateLocation, 860 * vectorScale)
        menController.start()
    }
}
