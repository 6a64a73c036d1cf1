/*
 * Animates fading, growing sparks inside a box, driven by the landscape ticker. start needs the
 * box already on a stage, hooks the tick listener and spawns one spark. Each tick advances every
 * spark's progress, stored in its data field, recycles or drops finished sparks, and spawns more
 * up to maxSparks. finish unhooks the listener and removes the box; leaving the stage while
 * running also finishes.
 */
package app.main

import app.observable.LandscapeContext
import app.prompt.Log2
import app.time.Ticker
import kotlin.math.abs
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite
import yo.lib.mp.gl.core.CoreStage

class SparkEffect(val landscapeContext: LandscapeContext): ValidatedBox() {
    private lateinit var ticker: Ticker
    private var running = false
    lateinit var sparkSymbol: String
    var durationMs = 3000L
    val spawnIntervalMs = 1000L
    var peakAlpha = 0.45f
    var maxSparks = 10
    var minScale = 3f
    var maxScale = 7f
    /**
     * Total run time in ms, counted down by the tick; -1 runs until finish is called.
     */
    var delayMs = -1L


    private var removeOnFinish = true
    private var spawnTimer = -1L
    private var remainingMs = -1L

    private val tickListener = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            // Caps the step at 100 ms so a stalled frame does not push sparks past their end at
            // once.
            var f = landscapeContext.ticker.deltaMs
            val maxf = 100L
            if (f > maxf) {
                f = maxf
            }
            var toRemove: ArrayList<DisplayObject>? = null
            var children = children
            children.forEachIndexed { i, child ->
                child as DisplayObject
                var progress = child.data as Float
                progress += f.toFloat() / durationMs
                if (progress > 1) {
                    progress = 0f
                    // With under one duration left, finished sparks are dropped instead of
                    // recycled, so the effect fades out before finish.
                    if (remainingMs != -1L && remainingMs < durationMs) {
                        // removed after the loop; skip to the next child
                        if (toRemove == null) {
                            toRemove = ArrayList()
                        }
                        toRemove!!.add(child)
                        return@forEachIndexed
                    }
                    randomizePosition(child as Sprite)
                }
                child.data = progress
                // Alpha rises linearly to peakAlpha at progress 0.5 and falls back; at 0.25 it is
                // 0.5 × 0.45 = 0.225.
                val a = (1 - abs(progress - .5f) * 2) * peakAlpha
                // Scale grows linearly from minScale to maxScale; progress 0.5 gives 5 with the
                // defaults.
                val scaleValue = minScale + progress * (maxScale - minScale)
                child.scaleX = scaleValue
                child.scaleY = scaleValue
                child.alpha = a
            }
            toRemove?.let { it.forEach { child -> removeChild(child) } }
            if (children.size < maxSparks) {
                // New sparks spawn only while more than one duration remains, one every
                // spawnIntervalMs / maxSparks, 100 ms with the defaults.
                if (remainingMs == -1L || durationMs < remainingMs) {
                    if (spawnTimer == -1L) {
                        spawnTimer = spawnIntervalMs / maxSparks
                    }
                    if (spawnTimer != -1L) {
                        spawnTimer -= f
                        if (spawnTimer < 0) {
                            spawnTimer = -1L
                            createSpark()
                        }
                    }
                }
            }
            if (remainingMs != -1L) {
                remainingMs -= f
                if (remainingMs <= 0) {
                    finish()
                }
            }
        }
    }

    private fun randomizePosition(spark: Sprite) {
        // x falls between half the spark width and width minus that half, keeping the
        // centre-pivoted sprite inside horizontally.
        spark.x = (spark.width / 2 + (width - spark.width) * Math.random()).toFloat()
        spark.y = (height * Math.random()).toFloat()
    }

    private fun createSpark() {
        val tree = checkNotNull(CoreStage.instance.coreTexturesRepo.landscapeShareTask.spriteTree)
        val spark = tree.findDisplayObject(sparkSymbol) as Sprite
        spark.color = 0xffffff
        spark.pivotX = spark.width/2f
        spark.pivotY = spark.height/2f
        spark.scaleX = scale
        spark.scaleY = scale
        randomizePosition(spark)
        spark.data = 0f
        spark.alpha = 0f
        addChild(spark)
        Log2.log("spark added, count=" + children.size)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        if (running) {
            finish()
        }
    }

    fun finish() {
        running = false
        ticker.onTick.remove(tickListener)
        if (removeOnFinish) {
            parent?.removeChild(this)
        }
    }

    fun start() {
        running = true
        remainingMs = delayMs
        checkNotNull(stage)
        ticker = landscapeContext.ticker
        ticker.onTick.add(tickListener)
        if (children.size < maxSparks) createSpark()
    }

}
