package app.water

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.core.AppdataTextureTask

class WaterLayer() {
    private class SkyChangeHandlerA(private val water: WaterLayer) : (DeltaEvent) -> Unit {
        override fun invoke(event: DeltaEvent) {
            water.onSkyChange(event)
        }
    }

    private class PlayChangeHandlerA(private val water: WaterLayer) : (kotlin.Any?) -> Unit {
        override fun invoke(o: kotlin.Any?) {
            water.onLandscapePlayChange(o)
        }
    }

    private class SkyChangeHandlerB(private val water: WaterLayer) : (DeltaEvent) -> Unit {
        override fun invoke(event: DeltaEvent) {
            water.onSkyChange(event)
        }
    }

    private class PlayChangeHandlerB(private val water: WaterLayer) : (kotlin.Any?) -> Unit {
        override fun invoke(o: kotlin.Any?) {
            water.onLandscapePlayChange(o)
        }
    }

    /**
     * Loads the texture on the render thread once its task has succeeded; failed tasks are
     * ignored.
     */
    private class TextureLoadListener(
        private val task: AppdataTextureTask,
        private val water: WaterLayer,
    ) : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            if (!task.isSuccess()) {
                return
            }
            val texture = task.texture
            water.renderer.postRunnable {
                // Checked inside the posted runnable, so repeated events or an already-loaded
                // texture do not load it again.
                if (texture.isLoaded) {
                    return@postRunnable
                }
                texture.load()
            }
        }
    }

    companion object
}
