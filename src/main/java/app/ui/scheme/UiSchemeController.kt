package app.ui.scheme

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiManager
import yo.lib.mp.gl.landscape.core.LandscapeHost

/**
 * Keeps the UI's colour scheme readable over the landscape: its controls' backgrounds are denser
 * while the landscape's sky is bright, and plain while it is dark.
 */
class UiSchemeController(private val uiManager: UiManager, private val landscapeHost: LandscapeHost) {
    private var isDark: Boolean? = null

    private val contextListener = EventListener<DeltaEvent> { update() }

    fun start() {
        landscapeHost.context.deltaEvents.add(contextListener)
        update()
    }

    fun dispose() {
        landscapeHost.context.deltaEvents.remove(contextListener)
    }

    private fun update() {
        val dark = landscapeHost.context.skyLightModel.isDark()
        if (isDark == dark) return
        isDark = dark
        val scheme = HashMap<String, Any>()
        scheme["backgroundAlpha"] = if (dark) 0.4f else 0.55f
        scheme["darkBackgroundAlpha"] = if (dark) 0.6f else 0.75f
        uiManager.setScheme(scheme)
    }
}
