/*
 * Keeps a fixed, ordered table of landscape factories and registers the landscape info each one
 * creates. Most entries pair a constructor lambda with a manifest written as text in a relaxed
 * JSON-like form, with unquoted keys and numbers given as strings; the sample, ocean and sky
 * entries come from those landscapes' own helpers. registerAll walks the table in order, creates a
 * fresh info per factory, patches trial settings and a miniature drawable onto the station and
 * ocean entries, and puts each info into LandscapeInfoCollection, skipping Village2 outside debug
 * builds.
 */
package app.landscape2

import app.resources.Drawables
import app.core.BuildConfig
import app.airport.AirportLandscape
import app.americana.AmericanaLandscape
import app.building.TownLandscape
import app.pelsalix.SeasonLandscape
import app.pelsaLix.StationLandscape
import app.landscapes.MediterraneanLandscape
import app.valley.ValleyLandscape
import app.village2.VillageTwoLandscape
import ocean.OceanLandscape
import sample.SampleLandscape
import sky.SkyLandscape
import yo.lib.mp.gl.landscape.core.LandscapeInfoFactory
import yo.lib.mp.model.landscape.LandscapeInfoCollection

object LandscapeRegistry {
    /**
     * Built once, when the object is first used. registerAll compares against each manifest's id,
     * so an id changed here must also be changed in the literals there. The array order is the
     * order in which infos are inserted.
     */
    private val landscapeInfos: Array<LandscapeInfoFactory> = arrayOf(
        SampleLandscape.create(),
        LandscapeInfoFactory(
            { VillageTwoLandscape() },
            """{
    name:"Village2", 
    type:"plugin", 
    id:"com.yowindow.village2",
    width:"960", 
    height:"960", 
    horizonLevel:"602",
    yMinPan:"780",
	portrait:{
		pivot:{
			x:"420",
			y:"780"
		},
		undisclosedSize: {
			width:"500",
			height:"0"
		}
	},
    landscape:{
		pivot: {
			x: "420",
            y: "760"
        },
        undisclosedSize: {
            width:"960",
            height:"0"
        }
    },
about:"(C) Example Studio
Art: Alan Brook, Clara Dunn
Programming: Mark Stone"
}"""
        ),
        LandscapeInfoFactory(
            { TownLandscape() },
            """{name: "Town", type: "plugin", id: "com.yowindow.town",
   width: "1200", height: "1200", horizonLevel: "852",
   hudConflictLevel : "731",
   about: "(C) Example Studio
Art: Nora Hale, Alan Brook, Oscar Reed
Programming: Mark Stone",
	portrait:{
		pivot:{
			x:"600",
			y:"1200"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        LandscapeInfoFactory(
            { AmericanaLandscape() },
            """{name: "Americana", type: "plugin", id: "com.yowindow.americana",
   width: "1200", height: "1200", horizonLevel: "815",
   hudConflictLevel : "731",
   about: "(C) Example Studio
Art: Art: Tina Moor, Victor K. Lane
Programming: Mark Stone",
	portrait:{
		pivot:{
			x:"600",
			y:"1200"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        LandscapeInfoFactory(
            { StationLandscape() },
            """{name: "Station", type: "plugin", id: "com.yowindow.station",
   width: "1200", height: "1200", horizonLevel: "860",
   hudConflictLevel : "740",
   about: "(C) Example Studio
Art: Tina Moor, Victor K. Lane
Programming: Mark Stone",
	portrait:{
		pivot:{
			x:"600",
			y:"1200"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        LandscapeInfoFactory(
            { ValleyLandscape() },
            """{name: "Valley", type: "plugin", id: "com.yowindow.valley",
   width: "960", height: "960", horizonLevel: "750",
   about: "(C) Example Studio
Art: Alan Brook, Sam Field
Programming: Mark Stone",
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
}"""
        ),
        LandscapeInfoFactory(
            { MediterraneanLandscape() },
            """{name: "Seaside", type: "plugin", id: "com.yowindow.seaside",
    width: "960", height: "960", horizonLevel: "715",
    about: "(C) Example Studio
Art: Sam Field, Alan Brook
Programming: Mark Stone",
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
}"""
        ),
        LandscapeInfoFactory(
            { AirportLandscape() },
            """{name: "Airport", type: "plugin", id: "com.yowindow.airport",
   width: "960", height: "960", horizonLevel: "806",
   about: "(C) Example Studio
Art: Nora Hale, Alan Brook
Programming: Mark Stone",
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
}"""
        ),
        LandscapeInfoFactory(
            { SeasonLandscape() },
            """{name: "Pagoda", type: "plugin", id: "com.yowindow.oriental",
   width: "960", height: "960", horizonLevel: "795",
   about: "(C) Example Studio
Art: Nora Hale, Alan Brook
Programming: Mark Stone",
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
}"""
        ),
        OceanLandscape.manifest,
        SkyLandscape.describe(),
    )

    /**
     * Nothing here guards against a second call: each call creates new info objects from the same
     * factories and puts them into the collection again.
     */
    fun registerAll() {
        landscapeInfos.forEach { factory ->
            val info = factory.createLandscapeInfo()
            // These settings are assigned after createLandscapeInfo returns, so they replace
            // whatever the factory's manifest produced. The station entry ends with
            // trialDaysCounter 7, isRewardedTrial false and the station miniature as its drawable.
            if ("com.yowindow.station" == info.id) {
                info.trialDaysCounter = 7
                info.isRewardedTrial = false
                info.manifest.drawableId = Drawables.miniature_station
            }
            // The ocean factory comes from OceanLandscape.manifest rather than from a string in
            // this table, but its info is matched by id and patched the same way.
            if ("com.yowindow.ocean" == info.id) {
                info.trialDaysCounter = 7
                info.isRewardedTrial = false
                info.manifest.drawableId = Drawables.miniature_ocean
            }
            // Skips only Village2, and only when the build is not a debug build. For example, in a
            // release build an info with id com.yowindow.village2 gives false || false and is left
            // out, while com.yowindow.town gives true and is put.
            if (info.id != "com.yowindow.village2" || BuildConfig.DEBUG) {
                LandscapeInfoCollection.put(info)
            }
        }
    }
}
