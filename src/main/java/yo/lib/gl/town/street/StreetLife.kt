/*
 * Holds the street map and the moving actors of a town landscape part, and starts and stops the
 * controllers that spawn those actors. initMap turns arrays of roads and intersections into scaled
 * streets and avenues, records which roads carry cars and which carry pedestrians, and links each
 * intersection to its street and avenue. Actors come and go through addActor and removeActor,
 * which keep the actors list, the container's children and the men and cars controllers in step;
 * an actor that disposes itself is removed through onActorDisposed. doAfterAttach creates and
 * starts controllers only when armatureFactoryCollection is set, and doDetach removes and disposes
 * all actors before disposing the controllers.
 */
package yo.lib.gl.town.street

import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.observable.LandscapeContextDelta
import rs.lib.gl.dragonBones.ArmatureFactoryCollection
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2dEvent
import rs.lib.mp.gl.actor.PseudoZSorter
import rs.lib.mp.pixi.SpriteTree
import yo.lib.gl.stage.landscape.ParticleManager
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.bench.StreetBenchPart
import yo.lib.gl.town.cafe.Cafe
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.creature.CreatureContext
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.waitarea.WaitArea
import yo.lib.mp.gl.landscape.core.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart

open class StreetLife(name: String) : LandscapePart(name) {
    val creatureContext = CreatureContext()
    lateinit var intersections: List<Intersection>
    lateinit var roads: List<Road>
    @JvmField
    var streets = ArrayList<Street>()
    @JvmField
    var avenues = ArrayList<Avenue>()

    /**
     * Keyed by location id; adding a location whose id is already present replaces the earlier
     * entry.
     */
    private val idToLocationMap = HashMap<String, StreetLocation?>()
    @JvmField
    var entranceLocations = ArrayList<GateLocation>()
    private val actors = ArrayList<LandscapeActor>()

    @JvmField
    var gateLocations = ArrayList<GateLocation>()
    @JvmField
    var avenueEntranceEnabled = false
    @JvmField
    var benches = ArrayList<BenchPart>()
    @JvmField
    var streetBenches = ArrayList<StreetBenchPart>()
    @JvmField
    var waitAreas = ArrayList<WaitArea>()

    lateinit var actorsSpriteTree: SpriteTree
    var cafe: Cafe? = null
    var particleManager: ParticleManager? = null
        private set

    lateinit var carStreetIndices: MutableList<Int>

    var carsController: CarsController? = null
        protected set

    @JvmField
    var armatureFactoryCollection: ArmatureFactoryCollection? = null

    lateinit var menController: MenController

    var catController: CatsController? = null
        private set
    var dogWalkersController: DogWalkersController? = null
        private set
    var bikesController: BikesController? = null
        private set
    var motorbikesController: MotorbikesController? = null
        private set
    var carriagesController: CarriagesController? = null
        private set

    private var ghostsController: GhostsController? = null
    lateinit var manStreetIndices: MutableList<Int>
    /**
     * Starts at 2 and is overwritten from the location's traffic side on attach and on every
     * landscape context change.
     */
    var countryTrafficSide = 2
    @JvmField
    var identityVolumeZ = Float.NaN
    /**
     * True only while doDetach runs; addActor throws during that time, so no actor can join while
     * the list is being emptied.
     */
    private var isDetaching = false

    var onActorDisposed: EventListener<Actor2dEvent>

    init {
        creatureContext.streetLife = this
        // In debug builds the three spawn flags are all set from spawnAll; they live in the
        // companion, so this changes them for every instance.
        if (BuildConfig.isDebug) {
            val value = spawnAll
            spawnCreatures = value
            spawnMen = value
            spawnCars = value
        }
        // One listener is shared by all actors; removeActor unhooks it, so it runs at most once
        // for each time an actor is added.
        onActorDisposed = EventListener { e -> removeActor((e as Actor2dEvent).actor as LandscapeActor) }
    }

    private fun reflectLocationInfo() {
        countryTrafficSide = context.getLocation().requireInfo().trafficSide
    }

    fun addActor(actor: LandscapeActor) {
        if (isDetaching) {
            throw RuntimeException("addActor() called while detaching")
        }
        // Adding the same actor twice throws instead of being ignored.
        if (actors.indexOf(actor) != -1) {
            throw RuntimeException("StreetLife.addActor(), actor is already added, skipped")
        }
        actors.add(actor)
        container.addChild(actor)
        // Only Man and Car actors are reported to a controller; a Car needs carsController to be
        // set, otherwise checkNotNull throws IllegalStateException.
        if (actor is Man) {
            menController.afterAdded(actor)
        } else if (actor is Car) {
            checkNotNull(carsController).afterAdded(actor)
        }
        actor.onDisposed.add(onActorDisposed)
    }

    fun addBench(bench: BenchPart) {
        // A StreetBenchPart is kept in both lists, and removeBench takes it out of both.
        if (bench is StreetBenchPart) {
            streetBenches.add(bench)
        }
        benches.add(bench)
    }

    fun addEntranceLocation(location: GateLocation) {
        entranceLocations.add(location)
        this.addLocation(location)
    }

    fun addGateLocation(location: GateLocation) {
        gateLocations.add(location)
        this.addLocation(location)
    }

    fun addLocation(location: StreetLocation) {
        idToLocationMap[location.id] = location
    }

    fun clear() {
        // Runs once per actor present at the start and always takes the last one, so no index
        // shifts. Each removeActor must shrink the list by exactly one, otherwise this throws. An
        // already disposed actor is only logged and is still removed and disposed.
        for (i in 0 until actors.size) {
            val child = actors[actors.size - 1]
            if (child.isDisposed) {
                Logger.severe("actor is disposed, actor=" + child)
            }
            val count = actors.size
            removeActor(child)
            if (count - 1 != actors.size) {
                throw RuntimeException("unexpected actors count on dispose")
            }
            // Disposal comes after removeActor has unhooked onActorDisposed, so the listener does
            // not run removeActor a second time.
            child.dispose()
        }
        actors.clear()
    }

    override fun doAfterAttach() {
        // Children are sorted by pseudo-Z before any controller starts adding actors.
        PseudoZSorter.sortChildrenByPseudoZ(container)
        particleManager = ParticleManager(view)
        reflectLocationInfo()
        // Without armature factories no controllers are created, so menController stays
        // uninitialised and doDetach() skips it.
        if (armatureFactoryCollection == null) {
            // Without armature factories no controllers are created, so menController stays
            // uninitialised and doDetach skips it.
            return
        }

        // The men controller is created even when spawnMen is false, so addActor and removeActor
        // always have a target for Man actors.
        menController = doCreateMenController()
        if (spawnMen) menController.start()

        carsController = doCreateCarsController()
        carsController?.let {
            if (spawnCars) it.start()
        }

        // When spawnCreatures is false these controllers stay null and doDetach skips them.
        if (spawnCreatures) {
            catController = CatsController(this).also { it.start() }
            dogWalkersController = DogWalkersController(this).also { it.start() }
            bikesController = BikesController(this).also { it.start() }
            motorbikesController = doCreateMotorbikesController().also { it?.start() }
            carriagesController = CarriagesController(this).also { it.start() }
            ghostsController = doCreateGhostsController().also { it?.start() }
        }
        cafe?.attach()
    }

    /**
     * The default reports an error and returns null, so no ghosts run unless a subclass overrides
     * this.
     */
    protected open fun doCreateGhostsController(): GhostsController? {
        CrashReporter.reportError(IllegalStateException("doCreateGhostsController() not implemented"))
        return null
    }

    protected open fun doCreateMenController(): MenController {
        return MenController(this)
    }

    protected open fun doCreateMotorbikesController(): MotorbikesController? {
        return MotorbikesController(this)
    }

    /**
     * The default returns null, which leaves carsController unset; adding a Car then throws in
     * addActor.
     */
    protected open fun doCreateCarsController(): CarsController? {
        return null
    }

    override fun doDetach() {
        isDetaching = true
        // Actors are cleared while the controllers still exist, because removeActor calls
        // afterRemoved on the men and cars controllers.
        clear()
        cafe?.detach()
        if (this::menController.isInitialized) menController.dispose()

        carsController?.dispose()
        carsController = null

        catController?.dispose()
        catController = null

        dogWalkersController?.dispose()
        dogWalkersController = null

        bikesController?.dispose()
        bikesController = null

        motorbikesController?.dispose()
        motorbikesController = null

        carriagesController?.dispose()
        carriagesController = null

        ghostsController?.dispose()
        ghostsController = null

        particleManager?.let {
            it.dispose()
        }
        particleManager = null
        isDetaching = false
    }

    override fun doDispose() {
        idToLocationMap.clear()
        gateLocations.clear()
        for (waitArea in waitAreas) waitArea.dispose()
        cafe?.let {
            it.dispose()
        }
        cafe = null
        armatureFactoryCollection?.dispose()

        armatureFactoryCollection = null
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        reflectLocationInfo()
    }

    /**
     * Returns the first Street whose z range holds z, bounds included, with z1 as the upper bound;
     * for example z1 = 10 and z2 = 5 match z = 7. Avenues are skipped, and null is returned when
     * nothing matches.
     */
    fun findStreetForZ(z: Float): Street? {
        for (i in 0 until roads.size) {
            val road = roads[i]
            if (road is Street) {
                if (z <= road.z1 && z >= road.z2) return road
            }
        }
        return null
    }

    fun getLocation(id: String): StreetLocation? {
        return idToLocationMap.get(id)
    }

    fun haveActor(man: Man): Boolean {
        return actors.indexOf(man) != -1
    }

    fun haveBench(bench: BenchPart): Boolean {
        return benches.contains(bench)
    }

    fun haveGates(): Boolean {
        return gateLocations.size != 0
    }

    /**
     * Must run before anything that reads roads, intersections or the street index lists, since
     * these are lateinit. Ids count within each kind: roads [Street, Avenue, CarStreet] get
     * street-0, avenue-0 and street-1, with manStreetIndices [0] and carStreetIndices [2], which
     * index the roads array, not the streets list.
     */
    protected fun initMap(roads: Array<Road>, intersections: Array<Intersection>) {
        this.roads = listOf(*roads)
        this.intersections = listOf(*intersections)
        var scale = vectorScale
        manStreetIndices = ArrayList()
        carStreetIndices = ArrayList()
        var i = 0
        val l = roads.size
        while (i < l) {
            val road = roads[i]
            road.init(this)
            if (road is Street) {
                val street = road
                if (street is CarStreet) {
                    carStreetIndices.add(i)
                } else {
                    manStreetIndices.add(i)
                }
                streets.add(street)
                road.id = "street-" + (streets.size - 1)
                // Coordinates are multiplied by vectorScale in place; CarStreet lanes also get a
                // back reference to their street and scaled z values.
                street.x1 *= scale
                street.x2 *= scale
                street.z1 *= scale
                street.z2 *= scale
                if (street is CarStreet) {
                    var j = 0
                    val l = street.lanes.size
                    while (j < l) {
                        val lane = street.lanes[j]
                        lane.street = street
                        lane.z1 *= scale
                        lane.z2 *= scale
                        j++
                    }
                }
            } else if (road is Avenue) {
                val avenue = road
                avenues.add(avenue)
                road.id = "avenue-" + (avenues.size - 1)
                avenue.x1 *= scale
                avenue.x2 *= scale
                avenue.z1 *= scale
                avenue.z2 *= scale
                avenue.width1 *= scale
                avenue.width2 *= scale
            }
            i++
        }

        var item: Intersection
        var street: Street
        var avenue: Avenue
        for (i in intersections.indices) {
            item = intersections[i]
            // streetIndex and avenueIndex count within the streets and avenues lists, which are
            // filled in roads order above.
            street = streets[item.streetIndex]
            avenue = avenues[item.avenueIndex]
            street.intersections.add(item)
            avenue.intersections.add(item)
            item.street = street
            item.avenue = avenue
        }
    }

    fun isChild(actor: LandscapeActor): Boolean {
        // Checks that container membership and the actors list agree, and throws if they differ.
        val isChild = actor.parent == container
        if (isChild != (actors.indexOf(actor) != -1)) {
            throw RuntimeException("contract broken, actor=" + actor + ", actor.parent=" + actor.parent + ", container=" + container + ", disposed=" + actor.isDisposed)
        }
        return isChild
    }

    @JvmOverloads
    fun randomiseGate(location: StreetLocation? = null): GateLocation {
        // Picks a random index from 0 to size - 1; if that gate is the given location, the next
        // one is taken, wrapping around, so with 3 gates index 2 becomes 0. An empty gate list
        // throws, and with a single gate that gate is returned even when it is the given location.
        var index = (gateLocations.size * Math.random()).toInt()
        // Pick the next gate if the random one is the given location
        if (gateLocations.get(index) === location) {
            index++
            index %= gateLocations.size
        }
        val gate = gateLocations.get(index)
        return gate
    }

    fun removeActor(actor: LandscapeActor) {
        // Removing an actor that is not in the list is only logged; the controller notification
        // still runs.
        if (container == actor.parent) {
            container.removeChild(actor)
        }
        actor.onDisposed.remove(onActorDisposed)
        val index = actors.indexOf(actor)
        if (index != -1) {
            actors.removeAt(index)
        } else {
            Logger.severe("actor not found in myActors, name=" + actor.name)
        }
        if (actor is Man) {
            menController.afterRemoved(actor)
        } else if (actor is Car) {
            checkNotNull(carsController).afterRemoved(actor)
        }
    }

    fun removeBench(bench: BenchPart) {
        if (bench is StreetBenchPart) {
            streetBenches.remove(bench)
        }
        benches.remove(bench)
    }

    companion object {
        var spawnAll: Boolean = true
        var spawnCreatures: Boolean = true
        @JvmField
        var spawnMen: Boolean = true
        @JvmField
        var spawnCars: Boolean = true
    }
}
