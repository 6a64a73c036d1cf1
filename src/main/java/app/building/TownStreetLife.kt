package app.building

import app.core.AppHolder
import rs.lib.mp.task.Task2
import yo.lib.gl.stage.landscape.LandscapePoint
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.CarsController
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.GhostsController
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.StreetLife

/**
 * The town's street life in front of the building: a pavement its people walk and a two-lane
 * road its cars drive (vector units: x across the view, z the depth). Its actors (the sprite tree
 * and the people's, cat's and dog's armatures) load with it where their art ships; without them
 * the street stays hidden.
 */
class TownStreetLife : StreetLife("streetLife") {
    override fun doInit() {
        val road = CarStreet(-100f, 1700f, 1600f, 1500f, listOf(StreetLane(1640f, 1700f, 2), StreetLane(1500f, 1560f, 1)))
        initMap(arrayOf(Street(-100f, 1300f, 1600f, 1200f), road), arrayOf())
        // A street life attached without its actors starts no controllers, so without their art
        // it stays hidden.
        setVisible(isActorsArtShipped)
    }

    private val isActorsArtShipped by lazy {
        AppHolder.application.assets.list(ACTORS_FOLDER)?.contains("actors.bin") == true
    }

    override fun doCreatePreloadTask(): Task2? {
        if (!isActorsArtShipped) return null
        val task = ClassicTownActorsPreloadTask(context)
        task.onFinishSignal.add {
            if (task.isSuccess) {
                actorsSpriteTree = task.spriteTree
                armatureFactoryCollection = task.armatureFactoryCollection
            }
        }
        return task
    }

    override fun doCreateCarsController(): CarsController = CarsController(this)

    override fun doCreateGhostsController(): GhostsController {
        val controller = GhostsController(this)
        // Where the ghosts appear: above the pavement, over the road and by the building (z as
        // the projector solves a depth from, see TownLandscape).
        controller.vectorPoints = arrayOf(LandscapePoint.xyz(300f, -150f, -1300f), LandscapePoint.xyz(800f, -250f, -1250f),
            LandscapePoint.xz(1100f, -1300f))
        return controller
    }

    companion object {
        private const val ACTORS_FOLDER = "landscape/share/town"
    }
}
