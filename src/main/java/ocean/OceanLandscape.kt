/*
 * Sets up the ocean landscape in three stages. doInit builds the view, the water layer, the
 * ocean-life part, the seagull birds part and the reflection. beforeAttach installs the depth
 * projector and the reflection, then applies the custom JSON options. afterAttach configures the
 * water layer and places it in the parts container. The custom flags "sand", "ice" and
 * "fishAndShips" control the beach, the ice, and whether birds and ocean life are shown, and they
 * are re-applied on info deltas and context changes. Preloading builds water physics from a sound
 * pack and downloads a sound file on the background thread, all under a timeout.
 */
package ocean

import app.buffer.DepthScaler
import app.core.TimeUtils
import app.graphics.math.SoundLoadTask
import app.water.WaterLayer
import app.water.WaterLayerLoadTask
import app.water.WaterPhysics
import settings.AppSettings
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TimeoutTask
import rs.lib.mp.task.ThreadedTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeInfoFactory
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class OceanLandscape : Landscape() {
    lateinit var waterLayer: WaterLayer
    lateinit var oceanLifePart: OceanLifePart
    lateinit var reflection: LandscapeReflection
    private lateinit var birds: BirdsPart
    /**
     * Written only by applyCustomJson and read by updateOceanLifeVisibility, so it stays false,
     * and ocean life stays hidden, until the JSON has been applied.
     */
    private var hasFishAndShips = false

    /**
     * Kept so that doDispose can cancel the water-physics task if it is still running.
     */
    var preloadTask: SoundLoadTask? = null
    var titanicSoundFile: LocalDirectory? = null

    override fun doInit() {
        // The view takes its size from the manifest (960 x 200), its art at scale 1.
        val landscapeView = LandscapeView(this)
        val manifest = requireInfo().manifest.defaultView
        landscapeView.setWidth(manifest.width)
        landscapeView.setHeight(manifest.height)
        setLandscapeView(landscapeView)
        getLandscapeView().setVectorScale(1f)

        // The layer is built here but joins the parts container only in afterAttach.
        waterLayer = WaterLayer(getLandscapeView())

        oceanLifePart = OceanLifePart(waterLayer)
        getLandscapeView().parts.add(oceanLifePart)

        // The birds are added at once; applyCustomJson removes them again when fishAndShips is
        // false.
        birds = BirdsPart(300f, "birds", "life")
        birds.vectorY = -100f
        birds.species = "seagull"
        birds.setVectorHeight(0f)
        getLandscapeView().parts.add(birds)

        reflection = LandscapeReflection(context)
    }

    override fun doDispose() {
        waterLayer.dispose()
        // The cancel is posted to the same background thread that ThreadedTask in addPreloadTasks
        // uses, rather than run on the calling thread.
        TimeUtils.getBackgroundThread().post {
            this.preloadTask?.cancel()
        }
        super.doDispose()
    }

    override fun afterAttach() {
        // checkNotNull throws IllegalStateException when the info is null; missing keys fall back
        // to sand = true and ice = false.
        val json = checkNotNull(getInfo()).customJson
        val sand = JsonHelpers.getBooleanOrDefault(json, "sand", true)
        val hasIce = JsonHelpers.getBooleanOrDefault(json, "ice", false)

        val landscapeView = getLandscapeView().parts.container
        val water = waterLayer
        water.reflection = reflection
        water.setX(0f)
        water.setY(0f)
        water.setSize(getWidth().toFloat(), getHeight().toFloat())
        val renderer = getRenderer()
        val device = AppSettings.DeviceType
        // Older Android versions get the reduced water effects
        val isSubsurface = !(device.isSdkKnown() && device.apiLevel() < 24)
        water.setSubsurface(isSubsurface)
        water.setBeach(sand)
        water.setDeepWater(false)
        water.setFoamLocal(true)
        water.setFoamGlobal(isSubsurface)
        water.setFoamShadow(isSubsurface)
        // Needs both subsurface support and GL version 3 or higher; for example, GL 2 on API 30
        // leaves it off.
        water.setInteractive2(isSubsurface and (renderer.glVersion >= 3))
        water.setIceEnabled(hasIce)
        // Index 0 puts the water before every other child of the container, so the other children
        // draw over it.
        landscapeView.addChildAt(water, 0)
    }

    private fun applyCustomJson() {
        val json = checkNotNull(getInfo()).customJson
        waterLayer.setBeach(JsonHelpers.getBooleanOrDefault(json, "sand", true))
        hasFishAndShips = JsonHelpers.getBooleanOrDefault(json, "fishAndShips", true)
        // Having a parent stands for "currently shown"; the part is added or removed only when
        // this state differs from the flag, so it is never added twice.
        val hasBirds = birds.parent != null
        if (hasFishAndShips != hasBirds) {
            if (hasFishAndShips) {
                getLandscapeView().parts.add(birds)
            } else {
                getLandscapeView().parts.remove(birds)
            }
        }
        waterLayer.setIceEnabled(JsonHelpers.getBooleanOrDefault(json, "ice", false))
    }

    private fun updateOceanLifeVisibility() {
        val seasonId = context.getDay().getSeasonId()
        // Ocean life is hidden only in winter with ice on. For example, fishAndShips true, winter
        // and ice on give want = false, so the part is removed.
        val hide = seasonId == "winter" && waterLayer.isIceEnabled
        val want = hasFishAndShips && !hide
        val show = if (oceanLifePart.parent == null) false else true
        if (want == show) return
        if (want) {
            getLandscapeView().parts.add(oceanLifePart)
        } else {
            getLandscapeView().parts.remove(oceanLifePart)
        }
    }

    /**
     * Called on each change of the landscape's context, so a season switch to or from winter updates
     * the ocean life.
     */
    override fun onContextChange() {
        updateOceanLifeVisibility()
    }

    override fun beforeAttach() {
        setProjector(DepthScaler())
        // the focal length: the depth at which an actor shows at its own size
        projector.setReference(25f)
        // The projector's vertical range is symmetric about zero, e.g. -200 to 200 for a height of
        // 200.
        projector.setMinY(-getHeight().toFloat())
        projector.setMaxY(getHeight().toFloat())
        // The reflection goes at index 0, behind the scene it mirrors; checkNotNull throws if the
        // controller has no display object yet.
        addChildAt(reflection, 0)
        val sceneRoot = checkNotNull(controller.dob)
        reflection.addReflection(LandscapeReflection.Reflection(sceneRoot))
        // This must run before updateOceanLifeVisibility, which reads the hasFishAndShips value
        // set here.
        applyCustomJson()
        updateOceanLifeVisibility()
    }

    override fun onInfoDelta(delta: LandscapeInfoDelta) {
        applyCustomJson()
        updateOceanLifeVisibility()
    }

    override fun onShotStart(shotId: String, callback: Runnable) {
        oceanLifePart.clear()
        oceanLifePart.spawnInitialShips()
        // The callback runs synchronously, after the ships have been respawned.
        callback.run()
    }

    override fun onTrackStart(trackId: String) {
        oceanLifePart.clear()
        oceanLifePart.onTrackChanged(trackId)
    }
    
    /**
     * The preload tree is a timeout-wrapped composite. It holds a background ThreadedTask (sound
     * pack, then physics, plus the sound-file download) and a WaterLayerLoadTask.
     */
    override fun addPreloadTasks(parent: TaskGroup) {
        val task = CompositeTask()
        task.setName("OceanLandscape.preloadTask")
        val context = context
        val ocean = ThreadedTask(TimeUtils.getBackgroundThread(), object : TaskBuilder {
            override fun build(): Task2 {
                val result = CompositeTask()
                result.setName("Ocean.main")
                val gen = WaterPhysics.soundPackDescriptor()
                // Physics creation is chained inside the sound-pack callback, so it starts only
                // after the pack has finished successfully; checkNotNull throws if that pack has
                // no target directory.
                gen.onFinishCallbackFun = {
                    if (gen.isSuccess) {
                        val physicsTask = WaterPhysics.create(context, LocalDirectory(checkNotNull(gen.getTargetDir()).absolutePath))
                        physicsTask.onFinishCallbackFun = {
                            if (physicsTask.isSuccess && physicsTask.names.isNotEmpty()) {
                                val water = waterLayer
                                val waterPhysics = WaterPhysics(context, physicsTask.pool, physicsTask.directory)
                                waterPhysics.setEnabled(true)
                                water.setWaterPhysics(waterPhysics)
                            }
                        }
                        physicsTask.start()
                        // Assigned after start(), so doDispose can cancel the physics task while
                        // it runs.
                        preloadTask = physicsTask
                    }
                }
                result.add(gen)

                val file = AppdataFileDownloadTask("landscape/ocean/titanic_sinking_0.ogg", 604800000)
                file.onFinishCallbackFun = {
                    val task = it.task as AppdataFileDownloadTask
                    if (task.isSuccess) {
                        // Set only on success; on failure titanicSoundFile stays null.
                        titanicSoundFile = task.resultFile
                    }
                }
                result.add(file)

                return result
            }
        })
        // The ocean task is registered as a content task only once it actually starts.
        ocean.onStartSignal.add { addContentTask(ocean) }
        task.add(ocean)
        task.add(WaterLayerLoadTask(waterLayer))
        parent.add(TimeoutTask(2000, task))
    }

    companion object {
        /**
         * The propertiesUi ids match the keys that applyCustomJson and afterAttach read, and they
         * use the same defaults: fishAndShips true, sand true, ice false.
         */
        val manifest = LandscapeInfoFactory({ OceanLandscape() }, """
{
    name:"Ocean", 
    type:"plugin", 
    id:"com.yowindow.ocean",
    width:"960", 
    height:"200", 
    horizonLevel:"0",
    yMaxPan:"150",
    about:"(C) Example Studio",
	portrait:{
		pivot:{
			x:"480",
			y:"200"
		},
		undisclosedSize: {
			width:"400",
			height:"0"
		}
	},
	landscape:{
		pivot:{
			x:"480",
			y:"200"
		},
		undisclosedSize: {
			width:"960",
			height:"0"
		}
	},
    "water": {
        "type": "ocean",
        "horizonLevel": 0,
        "cameraAltitudeMeters": 10,
        "cameraFieldOfViewDegrees": 70,
        "reflectionShift": 0.0,
        "oceanFlowDirectionDegrees" : 0,
        "color":"#0d6ea6"
    },
    "propertiesUi": [
        {
            "type": "checkBox",
            "id": "fishAndShips",
            "label": "Fish and ships",
            "default": "true"
        },
        {
            "type": "checkBox",
            "id": "sand",
            "label": "Sand",
            "default": "true"
        }
        ,
        {
            "type": "checkBox",
            "id": "ice",
            "label": "Ice",
            "default": "false"
        }
    ],
    "surpriseMenuUi": [
        {
            "id": "titanic",
            "label": "Titanic",
            "emoji": "🛳"
        },
        {
            "id": "yellowSubmarine",
            "label": "Yellow submarine",
            "emoji": "🌼"
        }
    ]
    
}""")
    }
}
