package sample

import app.landscape.components.MountainsComponent
import app.scenery.PlaceholderLandscape
import app.village.VillageLandscape
import app.village.VillagePlaceholderArt
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapeInfoFactory
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart

/**
 * The first bundled landscape, the village (com.yowindow.village, the first of the native ids):
 * the sky, the mountains, the village's meadow with a snowman in winter, birds, and the village
 * itself (app/village: palms swaying in the wind, houses lit by their residents' hours, garlands,
 * lanterns), whose art, not shipped, is VillagePlaceholderArt's. Its sky mask is
 * SampleObroRioTask's (the ground line at 865 of 960).
 */
class SampleLandscape : PlaceholderLandscape(0x6a9a4a) {
    override fun addParts(landscapeView: LandscapeView) {
        landscapeView.parts.add(MountainsComponent())
        val snowman = SnowmanPart("snowman_mc")
        snowman.vectorX = 700f
        snowman.vectorY = 865f
        landscapeView.parts.add(snowman)
        val birds = BirdsPart(300f, "birds_mc")
        birds.species = "crow"
        birds.vectorHeight = 150f
        landscapeView.parts.add(birds)
        landscapeView.parts.add(object : VillageLandscape() {
            override fun doCreateDob(): DisplayObject = VillagePlaceholderArt.create(vectorScale)
        })
    }

    override fun toString(): String {
        return "SampleLandscape"
    }

    companion object {
        private val descriptor = LandscapeInfoFactory({ SampleLandscape() },
            """{name: "Village", type: "plugin", id: "com.yowindow.village",
   width: "960", height: "960", horizonLevel: "865",
   about: "(C) Example Studio",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}""")

        @JvmStatic
        fun create(): LandscapeInfoFactory {
            return descriptor
        }
    }
}
