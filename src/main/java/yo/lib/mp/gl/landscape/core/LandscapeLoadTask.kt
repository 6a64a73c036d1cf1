package yo.lib.mp.gl.landscape.core

import app.observable.LandscapeContext
import rs.lib.mp.task.CompositeTask

/**
 * Loads a landscape for a context: a subclass builds and starts it and adds the tasks that load
 * its content; landscape holds it once built.
 */
abstract class LandscapeLoadTask(@JvmField val context: LandscapeContext, @JvmField val landscapeId: String) : CompositeTask() {
    lateinit var landscape: Landscape
}
