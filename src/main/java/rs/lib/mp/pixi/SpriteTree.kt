/*
 * Turns a parsed FbDob node tree and one shared base texture into display objects: images,
 * SubTextureAnimation clips and containers, each cut as TextureRegions from that texture. On
 * construction, every node below the root whose mask text reads true is indexed by name. Parents
 * leave those nodes out when they build their subtrees; they are built on demand by key instead.
 * Display objects that carry an FbDisplayObjectHolder can act as parents for createChildByKey and
 * createChildWithHolder, which place the new child in node-tree order. dispose clears the index
 * and disposes the texture, so later key lookups find nothing.
 */
package rs.lib.mp.pixi

import app.core.CrashReporter.ErrorReporter
import app.core.Logger
import app.task.FbDisplayObjectHolder
import app.task.FbDob
import app.task.Labels
import java.util.HashMap

class SpriteTree(texture: BaseTexture, dobTree: FbDob) {
    private var texture: BaseTexture
    private val dobTree : FbDob
    /**
     * Holds the nodes whose mask reads true, keyed by name. Children are visited before their
     * parent, and on a duplicate name the node visited last wins.
     */
    private val dobsByName : HashMap<String, FbDob>
    /**
     * Cache for getRoot; dispose drops it.
     */
    private var root: DisplayObjectContainer? = null
    /**
     * Only read when a missing key is reported, so the report shows whether the miss came after
     * dispose.
     */
    private var disposed: Boolean
    private var scale = 1.0f

    /**
     * Requires region, x and y on the node; a missing one throws. Pivot and alpha are copied only
     * when present and not NaN, otherwise the image keeps the values it started with.
     */
    private fun buildImage(fbDob: FbDob): Bitmap2 {
        val region = fbDob.region ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
        val texture = buildTexture(region)

        val image = Bitmap2(texture)
        image.name = null
        if (fbDob.name != null) {
            image.name = fbDob.name
        }
        val x: Float
        val y: Float
        x = checkNotNull(fbDob.x).toFloat()
        y = checkNotNull(fbDob.y).toFloat()
        image.x = x
        image.y = y
        fbDob.pivotX?.toFloat()?.let { if (!it.isNaN()) image.pivotX = it }
        fbDob.pivotY?.toFloat()?.let { if (!it.isNaN()) image.pivotY = it }
        fbDob.alpha?.toFloat()?.let { if (!it.isNaN()) image.alpha = it }
        return image
    }

    /**
     * Frames come from buildTextures: a node with labels gets one frame per label, and a node
     * without labels gets its region as a single frame. Rotation is not read here or for images,
     * only for containers.
     */
    private fun buildMovieClip  (fbDob: FbDob): SubTextureAnimation {
        val textures = requireNotNull(buildTextures(fbDob))
        val movieClip = SubTextureAnimation(textures.toTypedArray())

        movieClip.name = fbDob.name
        val x = checkNotNull(fbDob.x).toFloat()
        val y = checkNotNull(fbDob.y).toFloat()
        movieClip.x = x
        movieClip.y = y
        fbDob.pivotX?.toFloat()?.let { if (!it.isNaN()) movieClip.pivotX = it }
        fbDob.pivotY?.toFloat()?.let { if (!it.isNaN()) movieClip.pivotY = it }
        fbDob.alpha?.toFloat()?.let { if (!it.isNaN()) movieClip.alpha = it }
        return movieClip
    }

    /**
     * Returns null only for a null node; a node with neither labels nor region throws through
     * checkNotNull.
     */
    private fun buildTextures(node: FbDob?): ArrayList<TextureRegion>? {
        if (node == null) {
            Logger.severe("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }
        val result = ArrayList<TextureRegion>()
        val labelCount = node.labelCount()
        if (labelCount != 0) {
            for (i in 0 until labelCount) {
                val label = node.getLabel(i)
                val texture = buildTexture(label!!)
                result.add(texture)
            }
        } else {
            val region = node.region
            val texture = buildTexture(checkNotNull(region))
            result.add(texture)
        }
        return result
    }

    /**
     * Reads the four Labels fields as a rectangle: hint and description give x and y, subtitle and
     * title give width and height. For example hint 0, description 32, subtitle 64, title 16 cut a
     * 64x16 region at (0,32).
     */
    private fun buildTexture(label: Labels): TextureRegion {
        val x: Float
        val y: Float
        val w: Float
        val h: Float
        x = label.hint.toFloat()
        y = label.description.toFloat()
        w = label.subtitle.toFloat()
        h = label.title.toFloat()
        return TextureRegion(texture, Rectangle(x, y, w, h))
    }

    /**
     * Recurses into children before testing the node itself, so a masked node inside a masked node
     * is indexed too. Mask text counts as true only when it is "true" in any letter case, and such
     * a node must have a name.
     */
    private fun indexNamedDobs(fbDob: FbDob) {
        for (i in 0 until fbDob.childCount()) indexNamedDobs(fbDob.getChild(i)!!)

        // mask is stored as text and parsed as a boolean flag
        if (fbDob.mask?.toBoolean() ?: false) dobsByName[checkNotNull(fbDob.name)] = fbDob
    }

    /**
     * Builds a node and, when it becomes a container, its whole subtree. Children with any mask
     * value, even "false", are skipped, so masked parts appear only when requested by key.
     */
    private fun buildDisplayObjectTree(fbDob: FbDob): DisplayObject {
        val dob = createDisplayObject(fbDob)
        if (dob !is DisplayObjectContainer) return dob!!
        if (fbDob.childCount() > 0) {
            for (i in 0 until fbDob.childCount()) {
                val child = fbDob.getChild(i)
                if (child.mask != null) continue
                val childDob = buildDisplayObjectTree(child)
                dob.addChild(childDob)
            }
        }
        return dob
    }

    /**
     * Throws IllegalStateException where findDisplayObject would return null.
     */
    fun getDisplayObject(key: String) : DisplayObject {
        return checkNotNull(findDisplayObject(key))
    }

    /**
     * Each call builds a new subtree from the indexed node, so callers get separate instances. A
     * miss is recorded with ErrorReporter, together with the key and the disposed flag, and
     * returns null instead of throwing.
     */
    fun findDisplayObject(key: String): DisplayObject? {
        val fbDob = dobsByName[key]
        if (fbDob == null) {
            ErrorReporter.log("key", key)
            ErrorReporter.setBoolKey("SpriteTree.isDisposed", disposed)
            val e: Throwable = IllegalStateException("SpriteTree, dob not found")
            ErrorReporter.recordException(e)
            return null
        }
        return buildDisplayObjectTree(fbDob)

    }

    /**
     * Picks the kind from the type text: "image" and "movieClip" go to their builders, and any
     * other or absent type gives an empty DisplayObjectContainer. For containers x is optional,
     * but once x is set, y must be set too.
     */
    private fun createDisplayObject(fbDob: FbDob): DisplayObject {
        val type = fbDob.type
        if (type != null) {
            if ("image" == type) return  buildImage(fbDob)
            if ("movieClip"== type) return  buildMovieClip(fbDob)
        }
        val result: DisplayObject = DisplayObjectContainer()
        result.name = null
        if (fbDob.name != null) {
            result.name = fbDob.name
        }
        if (fbDob.x != null) {
            val x = fbDob.x!!.toFloat()
            val y = checkNotNull(fbDob.y).toFloat()
            result.x = x
            result.y = y
        }
        fbDob.pivotX?.toFloat()?.let { if (!it.isNaN()) result.pivotX = it }
        fbDob.pivotY?.toFloat()?.let { if (!it.isNaN()) result.pivotY = it }
        fbDob.rotation?.toFloat()?.let { if (!it.isNaN()) result.rotation = it }
        fbDob.alpha?.toFloat()?.let { if (!it.isNaN()) result.alpha = it }
        return result
    }


    /**
     * Builds only the node itself, without children, and attaches the node in a holder so the
     * result can later serve as parent for createChildByKey or createChildWithHolder. A null or
     * unknown key returns null without any report.
     */
    fun createDisplayObjectWithHolder(key: String?) : DisplayObject? {
        val fbDob = findDob(key) ?: return null
        val result = createDisplayObject(fbDob)
        result.data = FbDisplayObjectHolder(fbDob)
        return result
    }

    /**
     * Builds only the top node for the key, with no children and no holder.
     */
    fun createDisplayObjectByKey(key: String): DisplayObject? {
        val fbDob = dobsByName[key] ?: return null
        return createDisplayObject(fbDob)
    }

    fun getTextures(key: String) : Array<TextureRegion> {
        return checkNotNull(findTextures(key))
    }

    /**
     * Unlike findDisplayObject, a miss here is only logged.
     */
    fun findTextures(key: String): Array<TextureRegion>? {
        val node = dobsByName[key]
        if (node == null) {
            Logger.severe("SpriteTree.buildTexturesForKey(), node not found, key=$key")
            return null
        }
        return buildTextures(node)?.toTypedArray()
    }

    /**
     * The flag is set first, so later misses report disposed; the cached root is dropped along
     * with the index.
     */
    fun dispose() {
        disposed = true
        dobsByName.clear()
        root = null
        texture.dispose()
    }

    fun findDob(key: String?): FbDob? {
        return dobsByName[key]
    }

    companion object {
        // Walks the fb children alongside the existing display children to find where newChild belongs
        private fun insertSorted(parent: DisplayObjectContainer, fbDob: FbDob, newChild: DisplayObject) {
            val fbChildCount = fbDob.childCount()
            val childCount = parent.children.size
            var fbChildIndex = 0
            // pos stays -1 unless a node named like newChild comes up before the node matching the
            // current display child; newChild then goes in front of that child. Example: nodes
            // [a,b,c], children [a,c], new b. Child a matches node a. For child c, node a fails
            // both tests and node b matches newChild, so pos=1, giving [a,b,c].
            var pos = -1
            for (childIndex in 0 until childCount) {
                // Only the name of each existing child is compared, so any kind of display object
                // is accepted here.
                val child = parent.getChildAt(childIndex)
                while (fbChildIndex < fbChildCount) {
                    val fbChild = fbDob.getChild(fbChildIndex)

                    // fbChildIndex is not advanced on this match, so the scan for the next display
                    // child resumes at this node.
                    if (fbChild!!.name == child.name) {
                        break
                    }
                    if (fbChild!!.name == newChild.name) {
                        pos = childIndex
                        break
                    }
                    fbChildIndex++
                }
                if (pos != -1) break
            }

            // When no position was found, addChildAt receives -1.
            parent.addChildAt(newChild, pos)
        }

        /**
         * The parent must carry an FbDisplayObjectHolder, whose node supplies the sibling order.
         */
        fun insertChild(parent: DisplayObjectContainer, newChild: DisplayObject) {
            val data = parent.data
            if (data !is FbDisplayObjectHolder) throw IllegalArgumentException("parent doesn't have fbDob")
            insertSorted(parent, data.fbDob, newChild)
        }
    }

    /**
     * Only the root's descendants are indexed, so the root node itself can never be looked up by
     * key.
     */
    init {
        this.texture = texture
        this.dobTree = dobTree

        dobsByName = HashMap()
        disposed = false
        for (i in 0 until dobTree.childCount()) {
            val child = checkNotNull(dobTree.getChild(i))
            indexNamedDobs(child)

        }

    }

    /**
     * Builds the full subtree of the child node that the parent's holder finds for the key, and
     * inserts it in node order. Returns null when the holder finds no such child.
     */
    fun createChildByKey(parent: DisplayObjectContainer, key: String) : DisplayObject? {
        val data = parent.data
        if (data !is FbDisplayObjectHolder) throw IllegalArgumentException("parent doesn't have fbDob")
        val fbDob = data.findChild(key) ?: return null
        val child = buildDisplayObjectTree(fbDob)
        SpriteTree.insertChild(parent, child)
        return child
    }

    /**
     * Uses the same lookup and placement as createChildByKey, but builds only the child node and
     * gives it its own holder so it can be a parent in turn.
     */
    fun createChildWithHolder(parent: DisplayObjectContainer, key: String) : DisplayObject? {
        val data = parent.data
        if (data !is FbDisplayObjectHolder) throw IllegalArgumentException("parent doesn't have fbDob")
        val fbDob = data.findChild(key) ?: return null
        val child = createDisplayObject(fbDob)
        child.data = FbDisplayObjectHolder(fbDob)
        SpriteTree.insertChild(parent, child)
        return child
    }

    /**
     * Built once and then cached, with masked nodes left out. The cast throws if the root node's
     * type is "image" or "movieClip".
     */
    fun getRoot(): DisplayObjectContainer? {
        if (root == null) {
            root = buildDisplayObjectTree(dobTree) as DisplayObjectContainer
        }
        return root
    }
}
