/*
 * Draws one texture region as a quad. Its four corners and per-vertex color multipliers and
 * offsets are kept in flat float arrays. Assigning a region may copy the texture's scale into
 * scaleX and scaleY, and width and height are the region's frame size times that scale. The size
 * setters only write corner positions. Color updates combine this object's transform with the
 * parent's composite and copy the result into all four vertices.
 */
package rs.lib.mp.pixi

import rs.lib.mp.color.ColorTransforms
import kotlin.math.abs

open class Bitmap2(private var textureRegion: TextureRegion?, private val fixedScale: Boolean = false) : DisplayObjectContainer(), Sizeable {
    var corners: FloatArray? = null  // 4 vertexes, x,y each
        private set

    /**
     * Four floats per vertex, filled with 1 so an untouched vertex keeps its color; colorOffsets
     * uses the same layout and starts at 0.
     */
    val colorMultipliers = FloatArray(16) { 1f } // 4 vertexes
    val colorOffsets = FloatArray(16)
    private var keepAspectRatio: Boolean = false

    // 1 means the frame count is taken from the texture
    private var sourceMode: Int = 1
    var frame: Int = 0


    /**
     * Any sourceMode other than 1 is returned as the count itself, so setSourceMode(4) gives 4
     * whatever the texture holds; mode 1 reads the texture's frameCount, or gives 1 with no
     * region.
     */
    fun getTextureFrameCount(): Int {
        var result: Int = sourceMode

        if (sourceMode == 1) {
            val tr = this.textureRegion ?: return 1
            result = tr.texture.frameCount
        }

        return result
    }


    init {
        isRenderable = true
    }

    /**
     * Throws before joining a tree if the texture is missing from its own registry, and the
     * message lists every registered texture's name and hash; super.doAdded runs only after the
     * check passes.
     */
    override fun doAdded() {
        val textureRegion = this.textureRegion
        if (textureRegion != null) {
            val texture = textureRegion.texture
            if (!texture.registry.contains(texture)) {
                val textures = texture.registry.textures
                val n = textures.size
                var s = ""
                for (i in 0 until n) {
                    val t2 = textures[i]
                    s += "texture, name=" + t2.name + ", hash=" + t2.hashCode() + "\n"
                }

                val s1 = "texture is not registered, texture.name=" + texture.name + ", disposed=" + texture.isDisposed + ", baseTexture=" + texture.hashCode()
                s = s1 + "\ntextures...\n" + s
                throw RuntimeException(s)
            }
        }
        super.doAdded()
    }


    /**
     * The GL id of the texture, -1 without one.
     */
    val nativeId: Int
        get() = textureRegion?.texture?.nativeId ?: -1

    fun requireTexture(): TextureRegion = textureRegion ?: throw IllegalStateException("Required value was null.")

    fun hasTexture(): Boolean = textureRegion != null

    fun hasReadyTexture(): Boolean {
        var result = false
        val textureRegion = this.textureRegion
        if (textureRegion != null) {
            val texture = textureRegion.texture
            result = texture.isReady()
        }
        return result
    }

    companion object {}

    override var height: Float
        get() {
            // The absolute value keeps the size positive when a negative scale mirrors the bitmap.
            val tr = this.textureRegion ?: return 0.0f

            return abs(scaleY * tr.frame.height)
        }
        set(value) {
            // Only the corners change, not scaleY, so the getter still reports the texture-based
            // height; with width 100 and value 50 the corners become (0,0), (100,0), (100,50),
            // (0,50).
            val width = width
            setCorner(0, 0f, 0f)
            setCorner(1, width, 0f)
            setCorner(2, width, value)
            setCorner(3, 0f, value)
        }

    override var width: Float
        get() {
            val tr = this.textureRegion ?: return 0.0f
            return abs(scaleX * tr.frame.width)
        }
        // Corner 0 is left as is. value / value is 1 for any nonzero value, so height stays the
        // same either way.
        set(value) {
            val ratio = if (keepAspectRatio && value != 0f) value / value else 1f
            val height = height * ratio
            setCorner(1, value, 0f)
            setCorner(2, value, height)
            setCorner(3, 0f, height)
        }

    fun setSourceMode(value: Int) {
        sourceMode = value
    }

    /**
     * Works in local coordinates with strict bounds, so points on an edge miss; with a region the
     * unscaled frame size is used, without one width and height are 0 and nothing hits.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        if (hitRect != null) {
            return super.hitTest(x, y)
        }
        var w = width
        var h = height

        val tf = textureRegion
        if (tf != null) {
            val frame = tf.frame
            w = frame.width
            h = frame.height
        }

        return x > 0f && x < w + 0f && y > 0f && y < h + 0f
    }

    fun setTextureRegion(value: TextureRegion) {
        applyTextureRegion(value)
    }

    fun applyTextureRegion(value: TextureRegion?) {
        // Setting the same region does nothing; otherwise, unless fixedScale, a texture scale of 2
        // sets both scales to 2 so width reads twice the frame width, while a scale of exactly 1
        // or a null region leaves the current scale as it was.
        if (textureRegion == value) return
        if (value != null && !fixedScale) {
            val resolution = value.texture.scale
            if (resolution != 1.0f) {
                scaleX = resolution
                scaleY = resolution
            }
        }
        textureRegion = value
    }

    fun setVertexColor(vertexIndex: Int, colorTransform: FloatArray) {
        // Vertex i owns slots 4i to 4i+3 in both arrays: entries 0-3 of colorTransform go to the
        // multipliers and 4-7 to the offsets, so vertex 2 writes slots 8 to 11.
        val n = vertexIndex * 4
        val m = colorMultipliers
        val o = colorOffsets

        m[0 + n] = colorTransform[0]
        m[1 + n] = colorTransform[1]
        m[2 + n] = colorTransform[2]
        m[3 + n] = colorTransform[3]

        o[0 + n] = colorTransform[4]
        o[1 + n] = colorTransform[5]
        o[2 + n] = colorTransform[6]
        o[3 + n] = colorTransform[7]
    }


    fun setCorner(i: Int, x: Float, y: Float) {
        // The 8-float array is made on first use; corner i sits at 2i and 2i+1, so corner 3 fills
        // slots 6 and 7.
        val corners = this.corners ?: FloatArray(8).also { this.corners = it }

        val n = i * 2
        corners[0 + n] = x
        corners[1 + n] = y
    }



    override fun setSize(width: Float, height: Float) {
        setCorner(0, 0f, 0f)
        setCorner(1, width, 0f)
        setCorner(2, width, height)
        setCorner(3, 0f, height)
    }

    override fun updateColorTransform() {
        val cx = this
        val parent = cx.parent
        val parentTransform = parent?.getCompositeColorTransform()
        val result: FloatArray?
        if (parentTransform == null) {
            result = cx.colorTransform
            cx.setCompositeColorTransform(null)
        } else {
            if (cx.colorTransform == null) {
                cx.setCompositeColorTransform(null)
                result = parentTransform
            } else {
                if (cx.getCompositeColorTransform() == null) {
                    cx.setCompositeColorTransform(ColorTransforms.create())
                }
                result = ColorTransforms.concat(cx.colorTransform!!, parentTransform, cx.getCompositeColorTransform()!!)
            }
        }
        cx.isColorTransformInvalid = false
        // With neither transform there is nothing to write, and the vertex colors keep their
        // previous values.
        if (result == null) return

        setVertexColor(0, result)
        setVertexColor(1, result)
        setVertexColor(2, result)
        setVertexColor(3, result)
    }

    override fun wantHitTest(): Boolean {
        return true
    }
}
