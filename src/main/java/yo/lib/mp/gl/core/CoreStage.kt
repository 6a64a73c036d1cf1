/*
 * Base stage that owns the shared textures repo, the UI atlas, the weather icon picker and the
 * weather UI, and disposes all of them along with itself. Setting the UI atlas also passes it to
 * the font manager, and reading it before it is set throws. Key events go to onKey listeners
 * first, then to the focus manager unless a listener has already consumed them. The companion
 * returns the calling thread's current stage, cast to CoreStage.
 */
package yo.lib.mp.gl.core

import weather.WeatherUi
import rs.lib.mp.gl.ui.UiFocusManager
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureAtlas
import yo.lib.mp.model.ui.WeatherIconPicker

abstract class CoreStage(renderer: RenderStage) : Stage(renderer) {
    private var _uiAtlas: TextureAtlas? = null
    val coreTexturesRepo = CoreTexturesRepo(renderer)

    val weatherIconPicker by lazy {
        WeatherIconPicker()
    }

    val weatherUi by lazy {
        WeatherUi()
    }

    override fun doDispose() {
        uiManager.styleRegistry?.clear()
        coreTexturesRepo.disposeAll()
        _uiAtlas?.dispose()
        _uiAtlas = null
        // Reading the lazy weatherUi and weatherIconPicker here creates them if they were never
        // used, only to dispose them.
        weatherUi.dispose()
        weatherIconPicker.dispose()
        super.doDispose()
    }

    var uiAtlas: TextureAtlas
        get() = checkNotNull(_uiAtlas)
        set(value) {
            _uiAtlas = value
            fontManager.atlas = value
        }

    fun onKeyEvent(rsEvent: RsKeyEvent, timestamp: Long): Boolean {
        onKey.dispatch(rsEvent)

        return rsEvent.consumed || (uiManager.focusManager as UiFocusManager).handleEvent(rsEvent)
    }

    companion object {
        /**
         * This thread's stage.
         */
        val instance: CoreStage
            @JvmName("currentInstance") get() = getThreadInstance()

        @JvmStatic
        fun getInstance(): CoreStage = getThreadInstance()

        @JvmStatic
        fun getThreadInstance(): CoreStage {
            return Stage.getCurrent() as CoreStage
        }
    }
}
