package rs.lib.mp.pixi

import app.core.Logger
import rs.lib.mp.gl.display.ValidatedBox

object DisplayUtil {
    /**
     * Stores in [outPoint] the largest width (x) and the largest height (y) found
     * on [dob] and its visible descendants.
     */
    @JvmStatic
    fun computeBounds(dob: DisplayObject, outPoint: Point2) {
        // Reset first so a previous result never leaks in; a tree with no Sizeable node yields (0,
        // 0).
        outPoint.x = 0f
        outPoint.y = 0f
        accumulateSize(dob, outPoint)
    }

    private fun accumulateSize(o: DisplayObject, outRect: Point2) {
        // Takes the maximum, not a sum: a 100x40 parent with a 30x80 child gives (100, 80).
        // Positions and scale are ignored.
        outRect.x = outRect.x.coerceAtLeast(getWidthOf(o))
        outRect.y = outRect.y.coerceAtLeast(getHeightOf(o))
        if (o is DisplayObjectContainer) {
            val container = o
            val n = container.children.size
            for (i in 0 until n) {
                val child = container.children[i]
                // Invisible children are skipped together with their whole subtree, but the root
                // itself is always measured.
                if (!child.isVisible) continue
                accumulateSize(child, outRect)
            }
        }
    }

    /**
     * assign dob width
     * @param dob display object
     * @param width width value
     */
    fun setWidthOf(dob: DisplayObject, width: Float) {
        // Objects that are not Sizeable are left unchanged without any error.
        if (dob is Sizeable) {
            val sizeable = dob
            sizeable.width = width
        }
    }

    /**
     * assign dob height
     * @param dob display object
     * @param height height value
     */
    fun setHeightOf(dob: DisplayObject, height: Float) {
        if (dob is Sizeable) {
            val sizeable = dob
            sizeable.height = height
        }
    }


    @JvmStatic
    fun nest(parent: DisplayObjectContainer?, o: DisplayObject?, value: Boolean) {
        nestChild(parent, o, value)
    }

    /**
     * Adds or removes child.
     */
    @JvmStatic
    fun nestChild(parent: DisplayObjectContainer?, child: DisplayObject?, add: Boolean, childIndex: Int = -1) {
        // A null child makes the call a no-op and logs nothing, while a null parent is logged as
        // severe.
        if (child == null) return
        if (parent == null) {
            Logger.severe("UiUtil.nest(), parent is null")
            return
        }
        // Membership is judged by whether the child has any parent at all, not by this parent, so
        // a child attached elsewhere is neither re-added here nor removed from there.
        val contains = child.parent != null
        if (add == contains) return
        if (add) {
            // A childIndex of -1 appends; any other value is passed unchanged to addChildAt.
            if (childIndex == -1) {
                parent.addChild(child)
            } else {
                parent.addChildAt(child, childIndex)
            }
        } else {
            parent.removeChild(child)
        }
    }

    fun isDescendantOf(container: DisplayObject, child: DisplayObject?): Boolean {
        var child: DisplayObject? = child

        // Walks up the parent chain, so an object counts as its own descendant, and a null child
        // returns false.
        while (child != null) {
            if (child === container) return true
            child = child.parent
        }

        return false
    }

    /**
     * Creates DisplayObject clone of the given DisplayObject.
     * Be careful: this method makes deep clone of its display object children recursively.
     *
     * @param dob display object instance
     *
     * @return
     */
    fun cloneDisplayObject(dob: DisplayObject): DisplayObject? {
        // Order matters: SubTextureAnimation and Bitmap2 are checked before the container branch
        // so they keep their own type. Rotation, scale, alpha and visibility are not copied.
        when (dob) {
            is SubTextureAnimation -> {
                // The new animation is built from the same sub-textures, and frame position is not
                // carried over.
                val result = SubTextureAnimation(dob.subTextures)
                result.name = dob.name
                result.x = dob.x
                result.y = dob.y
                result.pivotX = dob.pivotX
                result.pivotY = dob.pivotY
                return result
            }
            is Bitmap2 -> {
                // The texture is shared rather than duplicated, and requireTexture fails when the
                // bitmap has none.
                val result = Bitmap2(dob.requireTexture())
                result.name = dob.name
                result.x = dob.x
                result.y = dob.y
                result.setSize(dob.width, dob.height)
                result.pivotX = dob.pivotX
                result.pivotY = dob.pivotY
                return result
            }
            is DisplayObjectContainer -> {
                val oC = dob
                val result = DisplayObjectContainer()
                result.name = dob.name
                result.x = dob.x
                result.y = dob.y
                result.pivotX = dob.pivotX
                result.pivotY = dob.pivotY
                for (c in oC.children) {
                    // Any unsupported type anywhere in the subtree throws, which aborts the whole
                    // clone.
                    result.addChild(checkNotNull(cloneDisplayObject(c)))
                }
                return result
            }
            else -> {
                throw IllegalStateException("DisplayUtil.clone() unexpected dob type")
            }
        }
    }


    /**
     * Returns display object child of "o" found by "path". Path can be a list of names separated by "/".
     * For example, getChildByPath(parent, "level/myChild") is equivalent of
     * parent.getChildByNameOrNull("level").getChildByNameOrNull("myChild")
     *
     * @param o    display object to search
     * @param path name or path of display object
     *
     * @return display object
     */
    fun getChildByPath(o: DisplayObject?, path: String): DisplayObject? {
        var target = path
        if (o !is DisplayObjectContainer) return null
        var rest: String? = null
        // Splits at the first slash only; the rest is resolved recursively, so "a/b/c" becomes "a"
        // then "b/c".
        val separatorPosition = target.indexOf("/")
        if (separatorPosition != -1) {
            rest = target.substring(separatorPosition + 1)
            target = target.substring(0, separatorPosition)
        }
        val child = o.getChildByNameOrNull(target)
        // A missing intermediate child makes the next step see a non-container null and return
        // null.
        return if (rest == null) child else getChildByPath(child, rest)
    }

    /**
     * Returns Bitmap2 child of "parent" found by "path" or throws exception if not found.
     * Path can be a list of names separated by "/".
     *
     * @param parent display object to search
     * @param path   name or path of display object
     *
     * @return display object
     */
    fun getRequiredBitmap(parent: DisplayObject, path: String): Bitmap2 {
        // Throws IllegalStateException when the path is missing or the found object is not a
        // Bitmap2.
        return checkNotNull(findBitmap(parent, path))
    }

    /**
     * Returns Bitmap2 child of "parent" found by "path" or null. Path can be a list of names separated by "/".
     *
     * @param parent display object to search
     * @param path   name or path of display object
     *
     * @return display object
     */
    fun findBitmap(parent: DisplayObject, path: String): Bitmap2? {
        return (getChildByPath(parent, path) as? Bitmap2)
    }

    /**
     * Apply receiving color transform to the display object and all its visible children
     */
    @JvmStatic
    fun applyColorTransform(o: DisplayObject?, value: FloatArray?) {
        if (value == null) return
        // A Bitmap2 receives the transform itself, while containers only forward it. Other leaf
        // types are ignored.
        if (o is Bitmap2) {
            o.setColorTransform(value)
            return
        }
        if (o !is DisplayObjectContainer) return
        val len = o.children.size
        var i = 0
        while (i < len) {
            val child = o.getChildAt(i)
            // Invisible children and their subtrees keep their current transform.
            if (!child.isVisible) {
                i++
                continue
            }
            applyColorTransform(child, value)
            i++
        }
    }

    fun describe(o: DisplayObject): String {
        return describeTree(o, "", 1f)
    }

    private fun describeTree(o: DisplayObject, prefix: String, level: Float): String {
        var result = prefix

        if (!o.isVisible) result += "[INVISIBLE]"

        var name = o.name
        val isClip = o is SubTextureAnimation

        if (isClip) {
            result += "[MovieClip] "
        }
        if (name == null) {
            name = o::class.simpleName
        }
        // The catch only logs; this line is rebuilt from the same fields, so it can throw again.
        try {
            result += name + ", x=" + o.x + ", y=" + o.y
        } catch (e: RuntimeException) {
            Logger.severe(e.toString() + " o.x=" + o.x + ", o.y=" + o.y + ", name=" + name)
        }
        when (o) {
            is Bitmap2 -> {
                result += ", width=" + o.width
                result += ", height=" + o.height
            }
            is Sizeable -> {
                result += ", width=" + o.width
                result += ", height=" + o.height
            }
        }
        if (o.pivotX != 0f || o.pivotY != 0f) {
            result += ", pivotX=" + o.pivotX
            result += ", pivotY=" + o.pivotY
        }
        if (!o.rotation.isNaN() && o.rotation != 0f) {
            result += ", angle=" + (o.rotation / kotlin.math.PI) / 180f
        }
        if (!java.lang.Float.isNaN(o.pseudoZ)) {
            result += ", pseudoZ=" + o.pseudoZ
        }
        if (o is ValidatedBox) {
            result += ", size: " + o.width + ", " + o.height
        }
        if (isClip) {
            val mc = o as SubTextureAnimation
            result += ", currentFrame=" + mc.frameIndex
            result += ", numFrames=" + mc.frameCount
        }
        if (o.alpha != 1.0f) {
            result += ", alpha=" + o.alpha
        }
        val scaleX = o.scaleX
        val scaleY = o.scaleY
        if (scaleX != 1f || scaleY != 1f) {
            result += "\n" + prefix + "scaleX=" + scaleX + ", scaleY=" + scaleY
        }

        result += "\n"
        // Each nesting level adds two spaces of indent to the prefix.
        if (o !is DisplayObjectContainer) return result
        for (c in o.children) {
            result += describeTree(c, "$prefix  ", (level + 1))
        }
        return result
    }

    fun setSizeOf(dob: DisplayObject?, width: Float, height: Float) {
        if (dob == null) return

        when (dob) {
            is Sizeable -> {
                dob.setSize(width, height)
            }
        }
    }

    fun setPositionAndSize(dob: DisplayObject, x: Int, y: Int, w: Int, h: Int) {
        dob.x = x.toFloat()
        dob.y = y.toFloat()
        // Position is always set, while size is set only for Sizeable objects.
        setSizeOf(dob, w.toFloat(), h.toFloat())
    }

    fun getWidthOf(dob: DisplayObject): Float {
        return when (dob) {
            is Sizeable -> {
                dob.width
            }
            else -> {
                0f
            }
        }
    }

    fun getHeightOf(dob: DisplayObject): Float {
        return when (dob) {
            is Sizeable -> {
                dob.height
            }
            else -> {
                0f
            }
        }
    }
}
