/*
 * Drives one lamp of a lantern: a Stick swings the lamp's display object, a ground light mask is
 * placed under the lantern body, and update chooses what is drawn in the lamp's place. Depending
 * on the notable date and on whether an egg should show, the plain lamp is hidden while a heart or
 * an egg sprite is lazily built in the lantern container, kept at the lamp's position and removed
 * again when its condition ends. Night toggles the light_on, light_off and glow children and the
 * ground mask. dispose resets the rotation, the stick and the mask.
 */
package yo.lib.gl.town.lantern

import app.eggs.EggSprite
import kotlin.math.PI
import physics.Stick
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import yo.lib.mp.model.landscape.pelsaLix.Egg

class LanternLamp(private val myHost: Lantern, var mc: DisplayObjectContainer, private val myGroundSpotXShift: Float) {
    var stick: Stick
    var groundLightMask: DisplayObject? = null
    private var eggActor: EggSprite? = null
    var egg: Egg? = null
    private var heartMc: DisplayObject? = null
    private val tempPoint = Point2()

    init {
        stick = Stick(mc)
        // Mass ranges from 5.6 up to just under 8, so the lamps swing slightly differently.
        val windFactor = (0.7f + 0.3f * Math.random()).toFloat()
        stick.setMass(windFactor * 8)
        stick.setDamping(0.98f)
        attachGroundLight()
    }

    private fun attachGroundLight() {
        val lightDob = checkNotNull(myHost.buildDobForKeyOrNull("LanternGroundLightMask"))
        lightDob.setAlpha(0.3f)
        lightDob.name = "ground_light_mask_${mc.name}"
        val mainMc = mc.parent ?: error("Required value was null.")
        val mainDob = mainMc.getChildByNameOrNull("body") ?: error("Required value was null.")
        DisplayUtil.computeBounds(mainDob, tempPoint)
        // Worked example: body x 100, computed bounds x 60 and a shift of -30 give 100 + 30 - 30 =
        // 100.
        lightDob.setX(mainDob.getX() + tempPoint.x / 2 + myGroundSpotXShift)
        lightDob.setY(tempPoint.y)
        // Index 0 puts the mask behind every other child of the lantern container.
        mainMc.addChildAt(lightDob, 0)
        groundLightMask = lightDob
    }

    private fun detachGroundLight() {
        groundLightMask?.let { it.parent?.removeChild(it) }
    }

    fun dispose() {
        mc.setRotation(0f)
        stick.dispose()
        detachGroundLight()
    }

    fun update(lightColorTransform: FloatArray, airLightColorTransform: FloatArray) {
        val notableDate = myHost.context.getDay().isNotableDate(2)
        val egg = egg
        val isPelsaLixActive = myHost.context.pelsaLixModel.isEnabled()
        val isEggVisible = isPelsaLixActive && myHost.context.isAllowed && egg != null
        var baseDob: DisplayObject = mc
        // Hidden while a heart or an egg takes its place, and the stick target switches below to
        // match.
        baseDob.setVisible(!notableDate && !isEggVisible)
        // On the notable date the lamp is replaced by a heart
        if (notableDate) {
            if (heartMc == null) {
                val heartDob = checkNotNull(myHost.buildDobForKeyOrNull("HeartLantern"))
                val container = mc.parent
                container?.addChild(heartDob)
                heartMc = heartDob
            }
            val heartDob = heartMc
            if (heartDob != null) {
                heartDob.setX(mc.getX())
                heartDob.setY(mc.getY())
                baseDob = heartDob
            }
        }
        heartMc?.let {
            if (!notableDate) {
                if (it.parent != null) {
                    mc.parent?.removeChild(it)
                }
                // Cleared so that a new heart is built the next time the notable date applies.
                heartMc = null
            }
        }
        val isNight = myHost.context.skyLightModel.isDark()
        if (isEggVisible) {
            if (egg == null) error("Required value was null.")
            var eggActor = eggActor
            if (eggActor == null) {
                eggActor = EggSprite(egg, myHost.view)
                // The wrapper carries the lamp position, while the sprite itself keeps its scale
                // and half-turn rotation.
                val eggContainer = DisplayObjectContainer()
                eggContainer.addChild(eggActor)
                mc.parent?.addChild(eggContainer)
                eggActor.setScale(myHost.vectorScale * 0.65f)
                eggActor.setRotation(PI.toFloat())
                eggActor.distance = myHost.getDistance()
                this.eggActor = eggActor
            }
            val eggMc = eggActor?.parent!!
            eggMc.setX(mc.getX())
            val eggYShiftCm = 2f * myHost.vectorScale
            eggMc.setY(mc.getY() + eggYShiftCm)
        } else {
            eggActor?.let {
                mc.parent?.removeChild(it.parent!!)
                eggActor = null
            }
        }
        // The stick swings the heart on the notable date and the lamp otherwise.
        stick.setTarget(baseDob)
        val lightDob = mc.getChildByNameOrNull("glow")
        val lightOnMc = mc.getChildByNameOrNull("light_on") ?: error("Required value was null.")
        val lightOffMc = mc.getChildByNameOrNull("light_off") ?: error("Required value was null.")
        val mainDob = mc.getChildByNameOrNull("body") ?: error("Required value was null.")
        lightOnMc.setVisible(isNight)
        lightOffMc.setVisible(!isNight)
        mainDob.setColorTransform(lightColorTransform)
        lightDob?.setVisible(isNight)
        // At night the lit parts take the air transform, and by day the unlit part takes the plain
        // light transform.
        if (isNight) {
            lightOnMc.setColorTransform(airLightColorTransform)
            lightDob?.setColorTransform(airLightColorTransform)
        } else {
            lightOffMc.setColorTransform(lightColorTransform)
        }
        groundLightMask?.setVisible(isNight && !notableDate)
    }
}
