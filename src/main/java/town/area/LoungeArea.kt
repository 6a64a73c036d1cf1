/*
 * Builds the lounge town area in the same two phases as FirstLineArea. doInit adds the house, a
 * bench placed by scaled depth and seat range, and static scenery such as the bush, postbox,
 * grill, pool, thuyas and fences. doStart registers the gate, door and bench with StreetLife and
 * starts an AreaMenController. street is lateinit and is not assigned here, so it must be set
 * before doStart because LoungeGate reads it in its constructor.
 */
package town.area

import app.core.FloatRange
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.street.DoorLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.StaticPart

class LoungeArea(private val streetLife: StreetLife) : LandscapePart(null) {
    lateinit var house: LoungeHouse
    lateinit var bench: BenchPart
    lateinit var street: Street
    lateinit var gateLocation: LoungeGate
    lateinit var doorLocation: DoorLocation
    lateinit var menController: AreaMenController

    override fun doInit() {
        house = LoungeHouse("first_line_house_3", 245f)
        add(house)
        // The new house takes this part's visibility at creation time.
        house.setVisible(getVisible())

        var vectorScale = vectorScale
        bench = BenchPart("loungePlace", 245f, 2)
        bench.z = 929.0968f * vectorScale
        bench.setPseudoZ(bench.z)
        bench.seatScreenY = 1106f * vectorScale
        // The seat's screen x range; with vectorScale 1 it spans 844 to 873.
        bench.setScreenXRange(FloatRange(844 * vectorScale, 873 * vectorScale))
        add(bench)

        val bush2 = StaticPart("bush2", 245f)
        add(bush2)

        val postbox = Postbox("postbox", 245f)
        add(postbox)

        val grill = StaticPart("grill", 245f)
        add(grill)

        val pool = StaticPart("pool", 245f)
        add(pool)

        val thuya4 = StaticPart("thuya4", 245f)
        add(thuya4)

        val thuya5 = StaticPart("thuya5", 245f)
        add(thuya5)

        val thuya6 = StaticPart("thuya6", 245f)
        add(thuya6)

        val fence6 = StaticPart("fence6", 245f)
        // Shared by fence6 and fence8; fence7 sits deeper at 974 scaled, and fence9 gets no
        // pseudo-z here.
        var fenceZ = 860f * vectorScale
        fence6.setPseudoZ(fenceZ)
        add(fence6)

        val fence7 = StaticPart("fence7", 245f)
        fence7.setPseudoZ(974 * vectorScale)
        add(fence7)

        val fence8 = StaticPart("fence8", 245f)
        fence8.setPseudoZ(fenceZ)
        add(fence8)

        val fence9 = StaticPart("fence9", 245f)
        add(fence9)

    }

    override fun doStart() {
        gateLocation = LoungeGate(this, "area3")
        streetLife.addGateLocation(gateLocation)
        doorLocation = DoorLocation(streetLife, house.getDoor(), "area3.house.door")
        streetLife.addEntranceLocation(doorLocation)
        streetLife.addBench(bench)
        // menController is assigned only after start() returns, while FirstLineArea assigns it
        // before starting.
        val controller = AreaMenController(street, bench, doorLocation, gateLocation, 860 * vectorScale)
        controller.start()
        menController = controller
    }

}
