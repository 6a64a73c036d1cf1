/*
 * Fills the ocean landscape with moving vessels and sea animals, each kind appearing on its own
 * randomized schedule. Two companion tables map names to VesselInfo and AnimalInfo, and
 * nextEventTimes, keyed by the same names, holds the clock time at which each kind is next due;
 * spawnDueVessels compares those times with the clock and spawns whatever is due. doAfterAttach
 * must run first: it seeds every key, derives speedFactor from the vessel table, fills the scene
 * and then registers the tick and play-change handlers, which doDetach removes again. Titanic,
 * Iceberg, YellowSubmarine and the warships are kept out of regular spawning and come only through
 * special events or the Titanic schedule stored in the landscape's custom JSON.
 */
package ocean

import app.core.BuildConfig
import app.time.Clock
import app.core.CrashReporter
import app.core.FloatRange
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.serialization.json.JsonObject
import ocean.SeaAnimal.Companion.AnimalInfo
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDownloadTask
import rs.lib.mp.script.Script
import rs.lib.mp.task.Task2
import app.core.TimeUtils
import vessel.CargoVessel
import vessel.SailingVessel
import vessel.SpeedboatVessel
import vessel.TitanicVessel
import vessel.Vessel
import vessel.Vessel.Companion.SpawnMode
import vessel.Vessel.Companion.VesselInfo
import vessel.WarShipVessel
import vessel.YellowSubmarineVessel
import app.water.WaterLayer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.moment.AstroCalculator
import yo.lib.mp.model.location.moment.SunRiseSetTime
import geo.EarthPosition
import yo.lib.mp.model.weather.part.Wind

/**
 * water is the layer that runDolphinIntro steps and renders directly.
 */
class OceanLifePart(val water: WaterLayer) : LandscapePart("life") {
    /**
     * Set once in doAfterAttach from the vessel table; computeRate divides by it, so a larger
     * factor shortens the waits between spawns, and at 1 computeRate returns its speed argument
     * unchanged.
     */
    private var speedFactor: Float = 1.0f
    /**
     * Clock time of the last periodic check; a gap of more than ten minutes between checks while
     * playing makes the scene rebuild.
     */
    private var lastRefreshTime: Long = 0
    /**
     * Keyed by vessel and animal names; spawnDueVessels reads it with checkNotNull, so every name
     * in both tables must be seeded before that runs.
     */
    private var nextEventTimes = HashMap<String, Long>()
    /**
     * Not assigned in this class; doDispose checks isInitialized, so the part can be disposed
     * before it is set.
     */
    lateinit var spriteTree: SpriteTree
    /**
     * Kept as single instances so the exact objects added in doAfterAttach can be removed in
     * doDetach.
     */
    private val tickHandler = TickHandler(this)
    private val playChangeHandler = PlayChangeHandler(this)

    init {
        setPreloadTaskTimeoutMs(2000L)
    }

    /**
     * Returns the base wait in seconds between spawns of an animal (callers multiply it by 1000).
     * The sine of the sun's elevation in radians picks a low-sun band: at 10° the sine is about
     * 0.17, so a Dolphin's 120 becomes 60 and dolphins come twice as often; at 20° (about 0.34) or
     * below the horizon (negative) the value is unchanged.
     */
    private fun getAnimalSpeed(name: String, info: AnimalInfo): Float {
        var v = info.baseRate
        val sunIntensity = sin((view.context.getAstro().getSunMoonState().sunPosition.elevation * 0.017453292f).toDouble())
        if (0.0 <= sunIntensity && sunIntensity < 0.25) {
            if (name == "Dolphin") v *= 0.5f
        }
        return v
    }

    /**
     * Returns the base wait in seconds for a vessel kind. Sailing vessels are first scaled by
     * SailingVessel.scaleForContext; when the sun is below the horizon, sailing vessels and
     * speedboats wait four times as long, e.g. a speedboat's 60 becomes 240.
     */
    private fun getVesselSpeed(name: String, info: VesselInfo): Float {
        var v = info.baseRate
        if (isSailingVessel(name)) {
            v = SailingVessel.scaleForContext(view.context, v)
        }
        val sunIntensity = sin((view.context.getAstro().getSunMoonState().sunPosition.elevation * 0.017453292f).toDouble())
        if (sunIntensity < 0.0) {
            if (isSailingVessel(name) || isSpeedboat(name)) v *= 4
        }
        return v
    }

    /**
     * Equals (v + length) / speedFactor − length. With v = 360, length = 100 and speedFactor = 2
     * it gives (360 + 100 − 200) / 2 = 130; with speedFactor 1 it gives v. The result turns
     * negative once length·(speedFactor − 1) exceeds v.
     */
    private fun computeRate(v: Float, length: Float): Float {
        return (v + length - length * speedFactor) / speedFactor
    }

    /**
     * While paused the refresh time is kept current, so the time spent paused never counts as a
     * gap when play resumes.
     */
    internal fun onPeriodicCheck(event: Any?) {
        if (!view.landscape.isPlay()) {
            lastRefreshTime = Clock.currentTimeMillis()
            return
        }

        val now = Clock.currentTimeMillis()
        // 10 × 60000 ms is ten minutes; after a longer gap every actor is removed and regular
        // vessels are respawned along the landscape.
        if (now - lastRefreshTime > 10 * 60000) {
            container.removeChildren()
            spawnPendingVessels(now)
        }
        lastRefreshTime = now
    }

    /**
     * Runs at most once per 48 hours, gated by the titanicTimestamp kept in the landscape's custom
     * JSON, and spawns the extended Titanic when one of two day/time windows is met and special
     * events are enabled.
     */
    private fun updateTitanicSchedule() {
        val info = checkNotNull(context.getLocation().getInfo())
        val location = info.earthPosition
        val li = landscape.requireInfo()
        val json = li.customJson
        // A missing key reads as 0, which is treated as never recorded.
        val ts = JsonHelpers.getLongOrDefault(json, "titanicTimestamp", 0)
        val lt = TimeUtils.localNow(info.timeZone)
        // 48 × 3600000 ms is 48 hours; a timestamp inside that window ends the check here.
        if (ts > 0 && lt - ts < 48 * 3600000) return
        // The new timestamp goes into a copy of the JSON, which is written back only by the two
        // branches that call li.apply; when neither window matches, nothing is stored and the
        // check runs again on the next attach.
        val tsMap = JsonHelpers.toMutableMap(json)
        JsonHelpers.putLong(tsMap, "titanicTimestamp", lt)
        val startOfTheDay = TimeUtils.startOfDay(lt)
        val timeOffset = TimeUtils.startOfDayInZone(startOfTheDay, info.timeZone)
        val prevDow = TimeUtils.getDayOfWeek(startOfTheDay)
        val dtRef = 30 * 60000L
        // First window: the day-of-week value is 2 and local time is still before that day's
        // sunrise.
        if (prevDow == 2 && lt < startOfTheDay + sunRiseSet(location, timeOffset).sunrise - timeOffset) {
            if (context.isSpecialEventEnabled()) spawnTitanic(true)
            val h = JsonObject(tsMap)
            li.customJson = h
            li.apply()
            return
        }
        // Days ahead to the next target day, taken modulo 7: prevDow 2 gives 6 days, prevDow 1
        // gives 0, i.e. today.
        val dpd = 8 - prevDow
        val nextDay = startOfTheDay + dpd % 7 * 86400000L
        val timeOffset2 = TimeUtils.startOfDayInZone(nextDay, info.timeZone)
        val sunSet = sunRiseSet(location, timeOffset2).sunset - timeOffset2
        // How far local time is past the target day's sunset; the spawn needs more than dtRef, 30
        // minutes. With prevDow 1 this is today, so it fires from half an hour after today's
        // sunset.
        val dt = lt - (nextDay + sunSet)
        if (dt > dtRef) {
            if (context.isSpecialEventEnabled()) spawnTitanic(true)
            val h = JsonObject(tsMap)
            li.customJson = h
            li.apply()
            return
        }
    }

    /**
     * Places ContainerShip3 at 89% of the view width, converted to container coordinates, facing
     * direction 1 at depth z; it is started only when isPlaying is true.
     */
    private fun addContainerShip(z: Float, isPlaying: Boolean) {
        val info = vesselInfos["ContainerShip3"] as VesselInfo
        val info2 = info
        val container = container
        val vessel = CargoVessel(this, "ContainerShip3", info2)
        vessel.setDirection(1)
        vessel.setWorldZ(z)
        val globalPoint = Point2(view.width * 0.89f, 0f)
        // globalToLocal writes its result into the passed point, which is then read back.
        val point: Point2 = container.globalToLocal(globalPoint, globalPoint)
        vessel.setScreenX(point.x)
        container.addChild(vessel)
        if (isPlaying) {
            vessel.start()
        }
    }

    /**
     * Spawns one animal and, for dolphins, two followers. Strong wind suppresses some kinds:
     * dolphins above 13 and whale tails above 16 in wind speed units. The caller reschedules the
     * animal either way.
     */
    private fun spawnAnimal(name: String, info: AnimalInfo) {
        val wind: Wind = context.getWeather().wind
        if (wind.speed.value > 13 && name == "Dolphin") {
            return
        }
        if (wind.speed.value > 16 && name == "WhaleTail") {
            return
        }
        val animal = SeaAnimal(this, name, info)
        animal.prepare()
        container.addChild(animal)
        animal.start()
        if (name == "Dolphin") {
            var delay = 0L
            val screenX = animal.getScreenX()
            val wX = animal.getWorldZ()
            val dir = animal.getDirection()
            // Delays accumulate, so each follower starts 400–1399 ms after the one before, e.g.
            // 900 ms and then 2100 ms.
            repeat(2) { // another dolphin
                delay += 400 + Random.nextLong(1000)
                val spawnFollower = spawnFollower@{
                    // The follower is created later on the thread controller, by which time the
                    // part may have been disposed or detached; both cases are checked before
                    // anything is added.
                    if (isDisposed) return@spawnFollower
                    val parent = parent
                    // A missing parent is reported to the crash reporter, along with the attach
                    // state, and the follower is skipped.
                    if (parent == null) {
                        CrashReporter.setBoolKey("isAttached", isAttached)
                        val e = IllegalStateException("parent is null")
                        CrashReporter.recordException(e)
                        return@spawnFollower
                    }
                    val seaAnimal = SeaAnimal(this, name, info)
                    seaAnimal.setDirection(dir)
                    // Followers use the screen X, depth and direction captured from the leader
                    // when it was spawned, not its current position.
                    seaAnimal.placeAt(screenX, wX, 0.2f)
                    container.addChild(seaAnimal)
                    seaAnimal.start()
                }
                landscape.threadController.postDelayed(spawnFollower, delay)
            }
        }
    }

    /**
     * Places Yacht4 at 39% of the view width, facing direction 2 at depth z; it is started only
     * when isPlaying is true.
     */
    private fun addYacht(z: Float, isPlaying: Boolean) {
        val vesselInfo = vesselInfos["Yacht4"] as VesselInfo
        val info = vesselInfo
        val container = container
        val vessel = SailingVessel(this, "Yacht4", info)
        vessel.setDirection(2)
        vessel.setWorldZ(z)
        val globalPoint = Point2(view.width * 0.39f, 0f)
        vessel.setScreenX(container.globalToLocal(globalPoint, globalPoint).x)
        container.addChild(vessel)
        if (isPlaying) {
            vessel.start()
        }
    }

    /**
     * returns new vessel or null if vessel is not allowed to be spawned
     */
    private fun addVessel(name: String, info: VesselInfo, mode: SpawnMode, baseTime: Long, checking: Boolean = true, start: Boolean = true): Vessel? {
        // Special vessels are refused unless checking is false, as spawnTitanic and
        // spawnYellowSubmarine pass; with checking false the result is never null.
        if (checking && isSpecialVessel(name)) return null
        val vessel: Vessel
        if (name == "Titanic") {
            vessel = TitanicVessel(this, name, info)
        } else if (name == "YellowSubmarine") {
            vessel = YellowSubmarineVessel(this, name, info)
        } else if (isSpeedboat(name)) {
            // Writes to the shared table entry: the rate factor becomes 300 × [0.8, 1.2) and stays
            // there for later spawns of that speedboat.
            info.rateFactor = 300 * (1 + (Random.nextFloat() - 0.5f) * 0.4f)
            vessel = SpeedboatVessel(this, name, info)
        } else if (isSailingVessel(name)) {
            vessel = SailingVessel(this, name, info)
        } else if (isWarShip(name)) {
            vessel = WarShipVessel(this, name, info)
        } else {
            vessel = CargoVessel(this, name, info)
        }
        vessel.setSpawnMode(mode)
        container.addChild(vessel)
        // The next spawn time is set only for started vessels, so spawnTitanic, which passes start
        // = false, leaves Titanic and Iceberg unscheduled.
        if (start) {
            vessel.start()
            val length = vessel.getLength()
            // r lies in [0.75, 1.25) and spreads the next spawn time by ±25%.
            var r: Float = 1 + (Random.nextFloat() - 0.5f) * 0.5f
            // Offscreen spawns wait for the full length plus the computed rate after baseTime.
            if (mode == SpawnMode.OFFSCREEN_DELAYED || mode == SpawnMode.OFFSCREEN_LANDSCAPE || mode == SpawnMode.OFFSCREEN_INSTANT) {
                nextEventTimes[name] = baseTime + ((length + computeRate(getVesselSpeed(name, info), length)) * 1000 * r).toLong()
            } else {
                // Vessels placed mid-route wait only for the part of their length still ahead:
                // length 100, progress 0.4, rate 130 and r = 1 give (60 + 130) × 1000 = 190000 ms.
                nextEventTimes[name] = Clock.currentTimeMillis() + ((length * (1 - vessel.getProgress()) + computeRate(getVesselSpeed(name, info), length)) * 1000 * r).toLong()
            }
        }
        return vessel
    }

    /**
     * Spawns a linked Titanic and iceberg offscreen; extended uses size 1800 and otherwise 750,
     * with the iceberg always 0.1 larger. These writes change the shared table entries for later
     * spawns as well.
     */
    fun spawnTitanic(extended: Boolean) {
        val iceberg = checkNotNull(vesselInfos["Iceberg"])
        val titanic = checkNotNull(vesselInfos["Titanic"])
        if (extended) {
            iceberg.sizeRange = FloatRange(1800.1f, 1800.1f)
            iceberg.rateFactor = 300f
            titanic.sizeRange = FloatRange(1800f, 1800f)
            titanic.rateFactor = 600f
        } else {
            iceberg.sizeRange = FloatRange(750.1f, 750.1f)
            iceberg.rateFactor = 300f
            titanic.sizeRange = FloatRange(750f, 750f)
            titanic.rateFactor = 600f
        }
        val spawnMode = SpawnMode.OFFSCREEN_INSTANT
        // Created unstarted so the pair can be linked and hidden before either one moves.
        val ice = checkNotNull(addVessel("Iceberg", iceberg, spawnMode, Clock.currentTimeMillis(), false, false))
        val title = checkNotNull(addVessel("Titanic", titanic, spawnMode, Clock.currentTimeMillis(), false, false)) as TitanicVessel
        // The iceberg always faces the opposite way to the Titanic.
        ice.setDirection(if (title.getDirection() == Actor.DIRECTION_LEFT) Actor.DIRECTION_RIGHT else Actor.DIRECTION_LEFT)
        ice.setSpawnMode(spawnMode)
        title.linkTo(ice)
        ice.setVisibleOnScreen(false)
        title.setVisibleOnScreen(false)
        // Both are started only after linking and hiding, so they begin together.
        ice.start()
        title.start()
    }

    /**
     * Started through addVessel with start = true, so its own next spawn time is also set.
     */
    fun spawnYellowSubmarine() {
        val yellowSubmarine = checkNotNull(vesselInfos["YellowSubmarine"])
        addVessel("YellowSubmarine", yellowSubmarine, SpawnMode.OFFSCREEN_INSTANT, Clock.currentTimeMillis(), false, true)
    }

    /**
     * Spawns every vessel and animal whose next time has been reached. Vessels are rescheduled
     * inside addVessel, animals here.
     */
    fun spawnDueVessels(e: Event2?) {
        val timeProvider = Clock
        for ((key, info) in vesselInfos.entries) {
            val currentTime = timeProvider.currentTimeMillis()
            // Throws if a name was never seeded in nextEventTimes.
            val next = checkNotNull(nextEventTimes[key])
            if (currentTime >= next) {
                addVessel(key, info!!, SpawnMode.OFFSCREEN_INSTANT, timeProvider.currentTimeMillis())
            }
        }
        for ((key, info) in animalInfos.entries) {
            val currentTime = timeProvider.currentTimeMillis()
            val next = checkNotNull(nextEventTimes[key])
            if (currentTime >= next) {
                // The next time is set even when spawnAnimal skipped the animal for wind: a
                // Dolphin's 120 s × r in [0.75, 1.25) gives 90–150 s.
                spawnAnimal(key, info!!)
                val time = getAnimalSpeed(key, info!!)
                val r = 1 + (Random.nextFloat() - 0.5f) * 0.5f
                nextEventTimes[key] = timeProvider.currentTimeMillis() + (time * 1000 * r).toLong()
            }
        }
    }


    fun onVesselLoaded(vessel: Vessel) {

    }

    /**
     * Removes every actor but leaves nextEventTimes as it is.
     */
    fun clear() {
        container.removeChildren()
    }

    /**
     * In debug builds this returns at once, so nothing is scheduled or spawned and no handlers are
     * registered.
     */
    override fun doAfterAttach() {
        if (BuildConfig.DEBUG) return
        // Zero makes every name due at once and ensures each later checkNotNull lookup finds a
        // value.
        for ((key) in vesselInfos.entries) {
            nextEventTimes[key] = 0L
        }
        for ((key) in animalInfos.entries) {
            nextEventTimes[key] = 0L
        }
        // Sums a / (a + v) over the regular vessels; a faster kind relative to its speed scale
        // adds more.
        var totalFraction = 0f
        for ((key, info) in vesselInfos.entries) {
            if (isSpecialVessel(key)) continue
            val a = Vessel.getSpeedScale(view, info)
            val v = getVesselSpeed(key, info)
            var f = a / (a + v)
            totalFraction += f
        }
        val optimalSpeedFraction = 0.319f
        val maxFraction = 7f
        // speedFactor = 0.319 × 7 / totalFraction: a total of about 2.233 gives 1, while a total
        // of 3.5 gives about 0.638 and so longer waits.
        speedFactor = optimalSpeedFraction / (totalFraction / maxFraction)
        val currentTime = Clock.currentTimeMillis()
        lastRefreshTime = currentTime
        // The initial vessels spawn along the landscape after speedFactor is set, because
        // computeRate depends on it.
        spawnPendingVessels(currentTime)
        updateTitanicSchedule()
        // The opening yacht at depth 800 is added only while the landscape's open counter is at
        // most 2.
        if (landscape.requireInfo().openCounter <= 2) {
            addYacht(800f, true)
        }
        // Replaces the zero seeds for animals with a first delay in [0, base wait), e.g. 0–120 s
        // for dolphins.
        for ((key, info) in animalInfos.entries) {
            val time = getAnimalSpeed(key, info)
            val r = Random.nextFloat()
            nextEventTimes[key] = currentTime + (time * 1000 * r).toLong()
        }
        // Handlers are added last, once the schedule is complete.
        context.ticker.onTick.add(tickHandler)
        view.landscape.playChangeEvent.add(playChangeHandler)
    }

    /**
     * Builds the sprite download task for the ocean landscape and marks the sprite files as used
     * for 7 days (7 × 24 × 3600000 ms).
     */
    override fun doCreatePreloadTask(): Task2 {
        val landscapeId = "ocean"
        val spriteManifest = "http://appdata.example/landscape/" + landscapeId
        val appdataUrl = "appdata/landscape/" + landscapeId
        YoModel.appdataRepo.markFileUsage("landscape/" + landscapeId + "/" + "sprites", 1 * 7 * 24 * 3600000L)
        val task = SpriteTreeDownloadTask(renderer, "sprites", 0, spriteManifest, appdataUrl)
        task.version = 2
        task.priority = 12
        // When the task starts, it is registered as landscape content.
        task.onStartSignal.addListener(object: EventListener<Event2> {
            override fun onEvent(event: Event2) {
                landscape.addContentTask(task)
            }
        })
        // The finish callback receives both the task and this part.
        task.onFinishCallbackFun = SpriteTreeLoadCallback(task, this)
        return task
    }

    /**
     * Returns true only for the two names it handles; the Titanic here uses the 750 size.
     */
    override fun doSpecialEvent(name: String?): Boolean {
        if (name == "titanic") {
            spawnTitanic(false)
        } else if (name == "yellowSubmarine") {
            spawnYellowSubmarine()
        } else {
            return false
        }
        return true

    }

    /**
     * Mirrors doAfterAttach by removing the same handler instances; the spawn schedule is kept.
     */
    override fun doDetach() {
        context.ticker.onTick.remove(tickHandler)
        view.landscape.playChangeEvent.remove(playChangeHandler)
        container.removeChildren()
    }

    override fun doDispose() {
        if (::spriteTree.isInitialized) spriteTree.dispose()
    }


    /**
     * On the day track, the opening yacht and container ship are added without being started.
     */
    fun onTrackChanged(trackId: String) {
        if (trackId == "day") {
            addYacht(500f, false)
            addContainerShip(2000f, false)
        }
    }


    /**
     * For each regular vessel, spawns one along the landscape with chance v = a / (a + l), capped
     * at 1, or else schedules its next offscreen spawn. With a = 200 and l = 300, v is 0.4.
     * Returns the number spawned.
     */
    fun spawnPendingVessels(currentTime: Long): Int {
        // the vessels are spawned flat along the landscape instead of the single point - offscreen
        var rate: Float
        var spawned = 0
        for ((key, info) in vesselInfos.entries) {
            if (isSpecialVessel(key)) continue
            val a = Vessel.getSpeedScale(view, info!!)
            rate = getVesselSpeed(key, info!!)
            // The speed scale a is passed in as the length argument.
            val l = computeRate(rate, a)
            val v = Math.min(a / (a + l), 1f)
            val r = Random.nextFloat()
            if (v > 1) {
                val n = v.roundToInt()
                var i = 0
                while (i < n) {
                    addVessel(key, info!!, SpawnMode.LANDSCAPE, currentTime)
                    i++
                    spawned++
                }
                continue;
            }
            // On a spawn, addVessel itself sets the next time, so the loop moves straight to the
            // next kind.
            if (Random.nextFloat() < v) {
                addVessel(key, info!!, SpawnMode.LANDSCAPE, currentTime)
                spawned++
                continue
            }
            // r lies in [0, 1), so the next time falls within l seconds of currentTime.
            nextEventTimes.set(key, currentTime + (l * 1000 * r).toLong())
        }
        return spawned
    }

    /**
     * Starts the ocean life over: what swims and sails now goes, and the first ships come again.
     */
    fun resetScene() {
        clear()
        spawnInitialShips()
    }

    /**
     * Ships are added unstarted, then the dolphin intro runs.
     */
    fun spawnInitialShips() {
        addYacht(500f, false)
        addContainerShip(2000f, false)
        runDolphinIntro()
    }

    /**
     * Shows a 1.5× dolphin at 70% of the view width and depth 50, then advances its swim script 40
     * steps of 10 while stepping and rendering the water in lockstep.
     */
    fun runDolphinIntro() {
        val name = "Dolphin"
        val info = animalInfos["Dolphin"] as AnimalInfo
        val info2 = info
        val dolphin = SeaAnimal(this, name, info2)
        val globalPoint = Point2(view.width * 0.7f, 0f)
        dolphin.setDirection(1)
        dolphin.setWorldZ(50f)
        dolphin.setScreenX(container.globalToLocal(globalPoint, globalPoint).x)
        dolphin.setScale(1.5f)
        container.addChild(dolphin)
        val renderer = renderer
        dolphin.setPlaySimulation(true)
        val script: Script = SeaAnimal.SwimScript(dolphin)
        dolphin.runScript(script)
        // Water time is pinned to now and moved 10 per step, so after the loop it is 400 ahead.
        water.timeOverride = Clock.currentTimeMillis()
        repeat(40) {
            script.tick(10)
            water.timeOverride = water.timeOverride + 10
            water.render(renderer, renderer.projectionMatrix)
        }
    }

    /**
     * Sunrise and sunset (GMT) of the day that starts at dayStartGmt at the place.
     */
    private fun sunRiseSet(position: EarthPosition, dayStartGmt: Long): SunRiseSetTime {
        // A new SunRiseSetTime is made for each call, filled by findSunRiseSet and returned.
        val time = SunRiseSetTime()
        AstroCalculator.findSunRiseSet(dayStartGmt, position.latitude.toDouble(), position.longitude.toDouble(), time)
        return time
    }

    companion object {
        /**
         * Case-insensitive prefix match, as in the other name checks.
         */
        private fun isSpeedboat(name: String): Boolean {
            return name.startsWith("Speedboat", true)
        }

        private fun isWarShip(name: String): Boolean {
            // Submarine1 counts as a warship and so also as a special vessel.
            return name.startsWith("WarShip", true) || name == "Submarine1"
        }

        private fun isSailingVessel(name: String): Boolean {
            return name.startsWith("Yacht", true)
                || name.startsWith("Sailing", true)
                || name.startsWith("Pirate", true)
        }

        /**
         * Special vessels are skipped by regular spawning and by the speedFactor sum in
         * doAfterAttach.
         */
        private fun isSpecialVessel(name: String): Boolean {
            return name == "Titanic" || name == "Iceberg" || name == "YellowSubmarine" || isWarShip(name)
        }

        /**
         * Shared by all instances; baseRate is the base wait in seconds between spawns of that
         * animal.
         */
        private val animalInfos: HashMap<String, AnimalInfo> = hashMapOf(
            "Dolphin" to AnimalInfo(
                baseRate = 120f,
                sizeRange = FloatRange(50f, 300f),
                priority = 6,
                yOffsetFactor = 0.75f,
                rateFactor = 1.0f,
                cycleLengthFactor = 1.8f,
                scaleRange = FloatRange(0.5f, 1.6f),
                swimDepth = 0.6f,
                zOffset = 1f
            ),

            "KillerWhale" to AnimalInfo(
                baseRate = 360f,
                sizeRange = FloatRange(50f, 300f),
                priority = 8,
                yOffsetFactor = 0.8f,
                rateFactor = 1.0f,
                cycleLengthFactor = 1.8f,
                scaleRange = FloatRange(0.3f, 1.2f),
                swimDepth = 0.5f,
                zOffset = 1.75f
            ),

            "WhaleTail" to AnimalInfo(
                baseRate = 720f,
                sizeRange = FloatRange(50f, 300f),
                priority = 8,
                yOffsetFactor = 2f,
                rateFactor = 0f,
                cycleLengthFactor = 0.5f,
                scaleRange = FloatRange(0.7f, 1.0f),
                swimDepth = 1f,
                zOffset = 0.5f
            ),

            "WhaleProfile" to AnimalInfo(
                baseRate = 960f,
                sizeRange = FloatRange(50f, 300f),
                priority = 20,
                yOffsetFactor = 2.5f,
                rateFactor = -0.5f,
                cycleLengthFactor = -1.5f,
                scaleRange = FloatRange(0.8f, 1.1f),
                swimDepth = 1f,
                zOffset = -2.6f
            )
        )

        /**
         * Speedboat preset with size 300; every speedboat's rate factor is overwritten on each
         * spawn in addVessel.
         */
        class SpeedboatInfo(priority: Int, rateFactor: Float) : VesselInfo(
            baseRate = 60f,
            size = 300f,
            sizeRange = FloatRange(150f, 500f),
            borderLength = -0.5f,
            priority = priority,
            waitTime = 0,
            rateFactor = rateFactor
        ) {
        }

        /**
         * Same as SpeedboatInfo but with size 150 and a size range of 300–500.
         */
        class SlowSpeedboatInfo(priority: Int, rateFactor: Float) : VesselInfo(
            baseRate = 60f,
            size = 150f,
            sizeRange = FloatRange(300f, 500f),
            borderLength = -0.5f,
            priority = priority,
            waitTime = 0,
            rateFactor = rateFactor
        ) {
        }

        /**
         * Preset for yachts and sailing ships, with a base wait of 360 s.
         */
        class YachtInfo(priority: Int, rateFactor: Float) : VesselInfo(
            baseRate = 360f,
            size = 24f,
            sizeRange = FloatRange(400f, 1000f),
            borderLength = 0f,
            priority = priority,
            waitTime = 0,
            rateFactor = rateFactor
        ) {
        }

        /**
         * The first argument becomes baseRate and the second becomes size.
         */
        class BoatInfo(size: Float, size2: Float, priority: Int, rateFactor: Float) : VesselInfo(
            baseRate = size,
            size = size2,
            sizeRange = FloatRange(400f, 1000f),
            borderLength = 0f,
            priority = priority,
            waitTime = 50,
            rateFactor = rateFactor
        ) {
        }
        /**
         * Same argument order as BoatInfo; rateFactor defaults to 0.
         */
        class CargoShipInfo(size: Float, size2: Float, priority: Int, rateFactor: Float = 0f) : VesselInfo(
            baseRate = size,
            size = size2,
            sizeRange = FloatRange(1500f, 4400f),
            borderLength = -0.6f,
            priority = priority,
            waitTime = 10000,
            rateFactor = rateFactor
        ) {
        }
        /**
         * baseRate is 0, and sizeY becomes size.
         */
        class WarShipInfo(priority: Int, sizeY: Float, rateFactor: Float) : VesselInfo(
            baseRate = 0f,
            size = sizeY,
            sizeRange = FloatRange(400f, 750f),
            borderLength = 0f,
            priority = priority,
            waitTime = 99,
            rateFactor = rateFactor
        ) {}

        /**
         * Shared by all instances and mutated by addVessel and spawnTitanic. A name's prefix
         * decides which vessel class addVessel builds.
         */
        private val vesselInfos: HashMap<String, VesselInfo> = hashMapOf(
            "Speedboat1" to SpeedboatInfo(9, -0.1f),
            "Speedboat2" to SlowSpeedboatInfo(15, -0.1f),
            "Speedboat3" to SlowSpeedboatInfo(12, -0.1f),
            "Speedboat4" to SpeedboatInfo(8, -0.1f),
            "Speedboat5" to SlowSpeedboatInfo(12, -0.03f),
            "Speedboat6" to SlowSpeedboatInfo(14, -0.2f),
            "Speedboat7" to SpeedboatInfo(9, -0.1f),
            "Speedboat8" to SlowSpeedboatInfo(15, -0.15f),
            "Speedboat9" to SpeedboatInfo(9, -0.15f),

            "Yacht1" to YachtInfo(14, -0.02f),
            "Yacht2" to YachtInfo(15, -0.05f),
            "Yacht3" to YachtInfo(10, -0.06f),
            "Yacht4" to YachtInfo(15, -0.05f),
            "Yacht5" to YachtInfo(14, -0.09f),
            "Yacht6" to YachtInfo(14, 0f),
            "Yacht7" to YachtInfo(14, -0.02f),

            "SailingShip1" to YachtInfo(38, -0.05f),
            "SailingShip2" to YachtInfo(35, -0.05f),

            "PirateShip1" to VesselInfo(baseRate = 10200f, size = 24f, sizeRange = FloatRange(400f, 1000f), borderLength = 0f, priority = 35, waitTime = 0, rateFactor = -0.05f),

            "Boat1" to BoatInfo(240f, 60f, 18, -0.05f),
            "Boat2" to BoatInfo(240f, 62f, 19, -0.05f),
            "Boat3" to BoatInfo(240f, 64f, 20, -0.05f),

            "Tugboat1" to BoatInfo(240f, 64f, 23, -0f),
            "YellowSubmarine" to VesselInfo(baseRate = 0f, size = 150f, sizeRange = FloatRange(200f, 200f), borderLength = 0f, priority = 16, waitTime = 50, rateFactor = -0.2f),

            "Carrier1" to CargoShipInfo(360f, 100f, 100, -0.03f),
            "Carrier2" to CargoShipInfo(360f, 100f, 100, -0.01f),
            "Carrier3" to CargoShipInfo(360f, 100f, 100, -0.02f),
            "Carrier4" to CargoShipInfo(360f, 100f, 100, -0.15f),
            "Carrier5" to CargoShipInfo(360f, -100f, 100, -0.13f),
            "Carrier6" to CargoShipInfo(360f, 100f, 100, -0.14f),

            "Carrier7" to CargoShipInfo(360f, 100f, 100, -0.02f),
            "Carrier8" to CargoShipInfo(360f, 100f, 100, -0.06f),

            "ContainerShip1" to CargoShipInfo(360f, 100f, 100),
            "ContainerShip2" to CargoShipInfo(360f, 100f, 85),
            "ContainerShip3" to CargoShipInfo(360f, 100f, 80, -0.01f),
            "MotorVessel" to CargoShipInfo(360f, 100f, 100),

            "Titanic" to VesselInfo(baseRate = 900f, size = 720f, sizeRange = FloatRange(750f, 750f), borderLength = 0f, priority = 150, waitTime = 10000, rateFactor = -0.18f),
            "Iceberg" to VesselInfo(baseRate = 900f, size = 360f, sizeRange = FloatRange(750.1f, 750.1f), borderLength = 0f, priority = 50, waitTime = 10000, rateFactor = 0f),
            "Ferry1" to CargoShipInfo(360f, 100f, 75, -0.06f),
            "Ferry2" to CargoShipInfo(360f, 100f, 85, -0.12f),

            "WarShip1" to WarShipInfo(45, 450f, -0.16f),
            "WarShip2" to WarShipInfo(55, 350f, -0.16f),
            "WarShip3" to WarShipInfo(65, 300f, -0.16f),
            "WarShip4" to WarShipInfo(85, 250f, -0.16f),
            "Submarine1" to WarShipInfo(85, 300f, -0.2f)
        )




    }
}
