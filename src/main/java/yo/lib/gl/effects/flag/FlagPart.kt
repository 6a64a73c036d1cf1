/*
 * Shows a country flag on a pole in a landscape, choosing the country from the current location.
 * The preload step starts a texture download for that country code and wraps it in a 500 ms
 * timeout that also counts as finishing. Attaching adds the pole and flag if the texture is
 * already loaded, and then listens for location changes. A switch to another country cancels the
 * pending download and starts a new one, and its finish handler replaces the old flag. Landscape
 * context changes retint the flag through update(). Detach removes the flag and the listener, and
 * dispose cancels the download.
 */
package yo.lib.gl.effects.flag

import app.core.BuildConfig
import app.observable.LandscapeContextDelta
import app.prompt.Log2
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.effect.Flag
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.Quad
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TimeoutTask
import app.texture.MipmapTexture
import yo.lib.mp.gl.core.AppdataTextureTask
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.location.LocationDelta

class FlagPart(name: String?, distance: Float) : LandscapePart(name) {
    var flag: Flag? = null
        private set

    @JvmField
    var flagCountryCode: String? = null
    /**
     * Holds the most recent download. doAttach throws if it is null, so doCreatePreloadTask must
     * run before attach.
     */
    private var flagTextureTask: TextureLoadTask? = null
    private var riseController: FlagRiseController? = null

    //api begin
    @JvmField
    var vectorTopY = 0f
    @JvmField
    var vectorHeight = 40f
    var vectorStockWidth = 2.5f
    var stockColor = 0xaaaaaa

    var pastelAlpha = 0.25f
    private val colorTransform = ColorTransforms.create()
    /**
     * Reacts only to a location switch, and reloads only when the country code differs from
     * flagCountryCode. A switch within the same country keeps the current texture.
     */
    private val onLocationChange: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            val delta = (event as DeltaEvent).delta as LocationDelta
            if (delta.switched) {
                val cc = findCurrentCountryCode()
                if (flagCountryCode != cc) {
                    loadFlag(cc)
                }
            }
        }
    }

    init {
        setDistance(distance)
    }

    /**
     * The pole spans topY..bottomY, shifted by -bottomY, so its foot sits at the container origin
     * and the flag's top lines up with the pole's top. The flag width keeps the texture's aspect
     * ratio: a 256x128 texture with vectorHeight 40 at scale 1 gives h=40 and w=80.
     */
    internal fun addFlag(texture: BaseTexture) {
        val container = this.container
        val vectorScale = vectorScale
        val stock = Quad()
        stock.y = topY.toFloat() - bottomY
        stock.setSize(vectorStockWidth * vectorScale, (bottomY.toFloat() - topY))
        stock.color = stockColor
        container.addChild(stock)
        val h = (vectorHeight * vectorScale).toInt()
        val w = ((texture.getWidth() * h).toFloat() / texture.getHeight()).toInt()
        val ambientColor = context.skyLightModel.getAmbientColor()
        val flag = Flag(texture)
        flag.y = topY.toFloat() - bottomY
        flag.setSize(w, h)
        flag.setAmbientColor(ambientColor)
        container.addChild(flag)
        this.flag = flag

        // update() needs this.flag to be set, so it must come after the assignment above.
        update()

        // The rise animation runs only on notable date 5 and only while playing.
        if (context.getDay().isNotableDate(5) && isPlay) {
            val riseController = FlagRiseController(this)
            riseController.start()
            this.riseController = riseController
        }
    }

    private fun createDownloadTask(countryCode: String): TextureLoadTask {
        var path = "flag/256/$countryCode.png"
        val task = AppdataTextureTask(renderer, path, 604800000L)
        task.setFlags(4)
        val downloadTask = task
        // Registered with add rather than addOnce, so the task is added to the landscape's content
        // tasks on every start.
        downloadTask.onStartSignal.add(object : EventListener<Event2?> {
            override fun onEvent(event: Event2?) {
                val landscape = landscape
                landscape.addContentTask(downloadTask)
            }
        })
        // On failure nothing changes and the old flag stays. Mipmaps are built on the GL thread
        // and skipped if the texture was disposed by then. The country code is recorded even when
        // detached, and the flag is added only if attached.
        task.onFinishSignal.addOnce(object : EventListener<Event2?> {
            override fun onEvent(event: Event2?) {
                if (!downloadTask.isSuccess) return
                val texture = downloadTask.requireBaseTexture() as MipmapTexture
                renderer.runOnGlThread { if (!texture.isDisposed()) texture.generateMipmaps() }
                if (flag != null) {
                    removeFlag()
                }
                flagCountryCode = countryCode
                if (isAttached) {
                    addFlag(texture)
                }
            }
        })

        return downloadTask
    }

    private fun findCurrentCountryCode(): String {
        val info = context.getLocation().requireInfo()
        return info.findCountryCode()
    }

    /**
     * The previous download is cancelled before the new task replaces it in flagTextureTask.
     */
    private fun loadFlag(countryCode: String) {
        val ft = flagTextureTask
        if (ft != null) {
            ft.cancel()
        }
        val task = createDownloadTask(countryCode)
        task.start()
        flagTextureTask = task
    }

    internal fun removeFlag() {
        // Precondition: a flag is shown. removeChildren clears both the pole and the flag.
        if (flag == null) throw IllegalStateException("myFlag is null")
        if (riseController != null) {
            riseController!!.dispose()
            riseController = null
        }
        val container = this.container
        container.removeChildren()
        flag = null
    }

    /**
     * Refreshes the flag and the part's color transform from the landscape context.
     */
    private fun update() {
        val ambientColor = context.skyLightModel.getAmbientColor()
        val flag = flag ?: throw IllegalStateException("Required value was null.")
        val dob = dob ?: throw IllegalStateException("Required value was null.")
        flag.setAmbientColor(ambientColor)
        val target = dob.requestColorTransform()
        // Tints toward white by pastelAlpha (0.25 by default), then combines that with the
        // distance-based context color.
        ColorTransforms.tint(target, 0xffffff, pastelAlpha)
        context.fillColorArray(colorTransform, getDistance())
        ColorTransforms.concat(target, colorTransform, target)
        dob.applyColorTransform()
    }

    override fun doAttach() {
        Log2.log("doAttach(), this=$this")
        val task = flagTextureTask ?: throw IllegalStateException("Required value was null.")
        if (task.isSuccess) {
            val texture = task.requireBaseTexture()
            addFlag(texture)
        }
        context.getLocation().onChange.add(onLocationChange);
    }

    override fun doCreatePreloadTask(): Task2 {
        Log2.log("doCreatePreloadTask(), this=$this")
        var countryCode = findCurrentCountryCode()
        // Test and demo builds always use "us", whatever the location.
        if (BuildConfig.isTestMode || BuildConfig.isDemoMode) {
            countryCode = "us"
        }
        flagCountryCode = countryCode
        val task = createDownloadTask(countryCode)
        flagTextureTask = task
        val delayMs: Long = 500
        // With finish-on-timeout, preload completes after 500 ms even if the download is still
        // running. A later finish still adds the flag through the handler when the part is
        // attached.
        val waitTask = TimeoutTask(delayMs, task)
        waitTask.setFinishOnTimeout(true)
        return waitTask
    }

    override fun doDetach() {
        Log2.log("doDetach(), this=$this")
        context.getLocation().onChange.remove(onLocationChange)
        if (flag != null) {
            removeFlag()
        }
    }

    override fun doDispose() {
        Log2.log("doDispose(), this=$this")
        if (flagTextureTask != null) {
            flagTextureTask!!.cancel()
            flagTextureTask = null
        }
    }

    /**
     * Calls update() when the relevant parts of the landscape context change. Flag can be null here, then nothing is done.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (flag == null) return
        if (delta.all || delta.weather || delta.light) {
            update()
        }
    }

    /**
     * Scaled vectorY, truncated by toInt(): vectorY 100.7 at scale 1 gives 100.
     */
    val bottomY: Int
        get() {
            val vectorScale = vectorScale
            return (vectorY * vectorScale).toInt()
        }
    val topY: Int
        get() {
            val vectorScale = vectorScale
            return (vectorTopY * vectorScale).toInt()
        }
}
