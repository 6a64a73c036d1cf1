/*
 * Parks a man in a wait area facing front, lets him idle through a wait sub-script for a random 20
 * to 120 seconds, then sends him off along a route. A tap skips the wait. On leaving, he is taken
 * out of the area and routed from his current spot to a finish chosen by the street's men
 * controller.
 */
package yo.lib.gl.town.waitarea

import rs.lib.mp.pixi.InputEvent
import util.RandomUtils
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.man.ManScript

class ManWaitAreaScript(val area: WaitArea, man: Man) : ManScript(man) {

    override fun doStart() {
        man.manBody.selectArmature("Front")
        man.manBody.requireCurrentArmature().animation.gotoAndStop("default")
        area.add(man)
        val script = ManWaitScript(man)
        script.timeoutMs = RandomUtils.randomLong(20, 120) * 1000
        script.onFinishSignal.addOnce { e ->
            if (checkNotNull(e).script.isCancelled) return@addOnce
            exit()
        }
        runSubScript(script)
    }

    private fun exit() {
        val menController = area.streetLife.menController
        area.remove(man)
        val start = WaitAreaLocation(area)
        start.x = man.worldX
        start.z = man.worldZ
        val finish = menController.randomiseRouteFinish(man, start)
        val locations = menController.router.buildRoute(start, finish)
        val script = ManRouteScript(man, locations)
        man.runScript(script)
    }

    override fun doTap(e: InputEvent) {
        exit()
    }
}
