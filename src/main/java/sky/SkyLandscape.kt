/*
 * A landscape made only of sky. The companion holds a factory that pairs a constructor with a
 * descriptor text. setupLandscape builds the landscape's info by hand and starts it with the given
 * context. doInit then attaches the sky view.
 */
package sky

import app.observable.LandscapeContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeInfoFactory
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

public class SkyLandscape : Landscape() {
    companion object {
        /**
         * Built once and held by the companion, so describe returns this same factory on every
         * call.
         */
        private val descriptor: LandscapeInfoFactory = LandscapeInfoFactory({ SkyLandscape() },
            """{name: "Sky", type: "plugin", id: "com.yowindow.sky",
   width: "1280", height: "1280",
   about: "(C) Example Studio
Art: Jane Doe
Programming: John Doe"
}""")

        fun describe(): LandscapeInfoFactory {
            return descriptor
        }
    }

    public fun setupLandscape(context: LandscapeContext) {
        // Uses the same id as the one in the descriptor text above.
        var info: LandscapeInfo = LandscapeInfo("com.yowindow.sky")
        var manifest: LandscapeManifest = LandscapeManifest()
        manifest.name = "Sky"
        info.manifest = manifest
        this.name = "SkyLandscape"
        start(context, info)
        setInfo(info)
    }

    override fun doInit() {
        setLandscapeView(SkyLandscapeView(this))
    }

    override fun toString(): String {
        return "SkyLandscape"
    }
}
