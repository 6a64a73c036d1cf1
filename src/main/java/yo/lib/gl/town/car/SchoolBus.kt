/*
 * Sets up a school bus with a fixed speed, a headlight, a ground light point and a cabin of seven
 * kid figures, each kept visible with an 80% chance. A tap plays one of two sounds chosen by
 * state. Cabin lighting gives the body airLight and each shown kid the plain light.
 */
package yo.lib.gl.town.car

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.street.StreetLife

class SchoolBus(streetLife: StreetLife) : Car(streetLife, "SchoolBusSymbol") {
    init {
        setVectorIdentityWidth(386f)
        setWheelRadius(23.2f)
        // Equal minimum and maximum pin the bus to a single speed.
        setSpeedRange(0.10f, 0.10f)
        addHeadlight(178f, -39f)
        setVectorGroundLightPoint(35f, 25f)
        honkSoundNames = arrayOf("honk-bus")
        var cabin = container.getChildByName("cabin") as DisplayObjectContainer?
        var kids = cabin?.getChildByName("kids") as DisplayObjectContainer?
        var i = 0
        // Pre-increment runs i from 1 to KID_COUNT, which matches children k1 to k7.
        while (++i <= KID_COUNT) {
            var dob = kids!!.getChildByName("k" + i)
            dob.isVisible = Math.random() < 0.8
        }
    }

    override fun doTapSound() {
        if (state == 1) {
            honk("bus_applause")
        } else {
            honk("bus_ouch")
        }
    }

    override fun doUpdateCabinLight(dob: DisplayObject) {
        //color cabin
        var cabin = dob as DisplayObjectContainer
        var cabinBody = cabin.getChildByName("body")
        cabinBody.colorTransform = airLight

        //color kids
        var kids = cabin.getChildByName("kids") as DisplayObjectContainer?
        var i = 0
        while (++i <= KID_COUNT) {
            var dob = kids!!.getChildByName("k" + i)
            if (dob.isVisible) {
                dob.colorTransform = light
            }
        }
        cabinBody.colorTransform = airLight
    }

    companion object {
        private const val KID_COUNT = 7
    }
}
