/*
 * Shares one animation array among users by counting acquires: the first user gets the original,
 * later users get clones, and dispose frees the originals and blocks later acquires.
 */
package rs.lib.mp.gl.display

import app.core.Logger
import rs.lib.mp.pixi.SubTextureAnimation

class MovieClipVectorSource (original: Array<SubTextureAnimation>) {
	private var sources: Array<SubTextureAnimation> = original
	private var counter = 0
	private var disposed = false

	fun dispose () {
		// this is actual dispose
		counter = 0
		for (source in sources) {
			if (!source.isDisposed) source.dispose()
		}
		disposed = true
	}

	fun release () {
		if (counter == 0) {
			Logger.severe("MovieClipVectorSource.release(), myCounter = 0")
			return
		}
		counter--
	}

	fun acquire (): Array<SubTextureAnimation> {
		// The count rises before the disposed check, so an acquire that throws still counts.
		counter++
		if (disposed) throw RuntimeException("disposed")
		if (counter == 1) return sources
		return ArrayCopier.copyArray(sources)
	}

	interface VectorSourceListener {
		fun onSourceChanged (source: MovieClipVectorSource)
	}
}
