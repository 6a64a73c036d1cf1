/*
 * Keeps an ordered list of child display objects and pushes state down through it. Adding a child
 * detaches it from any old parent, marks its world alpha, clip rect, transform and visibility
 * stale, and hands it a stage root. Removal clears the parent and stage links. The invalidate
 * methods recurse into children, most stopping at a node already marked invalid. Color transforms
 * are rebuilt lazily from the parent's composite when getCompositeColorTransform finds them
 * invalid.
 */
package rs.lib.mp.pixi

import app.core.Logger
import rs.lib.mp.color.ColorTransforms

open class DisplayObjectContainer : DisplayObject() {
    var children = ArrayList<DisplayObject>()
    private var isReported = false
    private var lastColorTransform: FloatArray? = null

    init {
        isRenderable = false
    }

    /**
     * updateColorTransform and setStageRoot run before the child is listed, and afterAdded only
     * once it is in the list.
     */
    open fun addChild(child: DisplayObject) {
        if (!isReported) {
            isReported = true
        }
        val oldParent = child.parent
        if (oldParent != null) oldParent.removeChild(child)
        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateColorTransform()
        child.setStageRoot(stage)
        children.add(child)
        child.afterAdded()
    }

    open fun addChildAt(child: DisplayObject, index: Int) {
        threadController.checkThread()
        // Valid indexes run from -1 to children.size, where -1 and size both append.
        if ((index < -1) || (index > children.size)) throw IndexOutOfBoundsException()
        val oldParent: DisplayObjectContainer? = child.parent
        // Reordering within this container removes the child first, so the list is one shorter and
        // an index at or past the new size appends; moving a in [a, b, c] to 3 gives [b, c, a].
        if (oldParent === this) {
            children.remove(child)
            if ((index == -1) || (index >= children.size)) {
                children.add(child)
            } else {
                children.add(index, child)
            }
            return
        }
        if (oldParent != null) oldParent.removeChild(child)
        if ((index == -1) || (index == children.size)) {
            children.add(child)
        } else {
            children.add(index, child)
        }
        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.setStageRoot(getStageRoot())
        child.afterAdded()
    }

    override fun dispose() {
        // A second dispose is logged and ignored.
        if (isDisposed) {
            Logger.severe("DisplayObjectContainer() Attempt to dispose for the second time, name=${name}")
            return
        }
        doBeforeChildrenDispose()
        val count = children.size
        // Reads slot 0 on each of the count passes fixed beforehand, so every child is reached
        // only if its dispose takes it out of this list.
        for (i in 0 until count) {
            val child = children[0]
            child.dispose()
        }
        super.dispose()
    }

    protected open fun doBeforeChildrenDispose() {}

    protected open fun doAfterChildrenAdded() {}

    override fun dragged() {
        // Children are notified before this object.
        var i = 0
        val n = children.size
        while (i < n) {
            children[i].dragged()
            i++
        }
        super.dragged()
    }

    fun getChildAt(index: Int): DisplayObject = children[index]

    fun getChildByName(name: String) = getChildByNameOrNull(name) ?: throw IllegalStateException("Required value was null.")

    /**
     * The first child with a matching name wins; the result is -1 when none matches.
     */
    fun getChildIndexByName(name: String): Int {
        var i = 0
        val n: Int = children.size
        while (i < n) {
            val c = children[i]
            if (c.name == name) return i
            i++
        }
        return -1
    }

    override fun getCompositeColorTransform(): FloatArray? {
        // Recomputes on demand, so a child asking during its own update always gets a current
        // parent composite.
        if (isColorTransformInvalid) updateColorTransform()

        return lastColorTransform
    }

    fun getChildByNameOrNull(name: String): DisplayObject? {
        val i = getChildIndexByName(name)
        if (i != -1) return children[i]

        return null
    }

    override fun getStageRoot(): Stage? {
        return super.getStageRoot()
    }

    override fun invalidateColorTransform() {
        // Marks the whole subtree with no early exit, unlike the other invalidate methods.
        var i = 0
        val n = children.size
        while (i < n) {
            children[i].invalidateColorTransform()
            i++
        }
        isColorTransformInvalid = true
    }

    override fun invalidateWorldAlpha() {
        // Stopping at a node already marked invalid relies on its subtree having been marked
        // together with it.
        if (isWorldAlphaInvalid) return
        super.invalidateWorldAlpha()

        var i = 0
        val m = children.size
        while (i < m) {
            val child = children[i]
            child.invalidateWorldAlpha()
            i++
        }
    }

    override fun invalidateWorldClipRect() {
        if (isWorldClipRectInvalid) return
        super.invalidateWorldClipRect()

        var i = 0
        val m = children.size
        while (i < m) {
            val child = children[i]
            child.invalidateWorldClipRect()
            i++
        }
    }

    override fun invalidateWorldTransform(includePivot: Boolean) {
        // With includePivot true the whole subtree is always walked; the early stop applies only
        // when it is false.
        if (!includePivot && isWorldTransformInvalid) return
        super.invalidateWorldTransform(includePivot)


        var i = 0
        val m = children.size
        while (i < m) {
            children[i].invalidateWorldTransform(includePivot)
            i++
        }
    }

    override fun invalidateWorldVisible() {
        if (isWorldVisibleInvalid) return
        super.invalidateWorldVisible()

        var i = 0
        val n = children.size
        while (i < n) {
            children[i].invalidateWorldVisible()
            i++
        }
    }

    open fun removeChild(child: DisplayObject) {
        threadController.checkThread()
        val index = children.indexOf(child)
        // Removing a child that is not listed throws instead of being ignored.
        if (index == -1) throw RuntimeException("child not found, child=$child, this=$this")
        child.parent = null
        // The stage root is cleared before the child leaves the list, and afterRemoved runs last.
        if (child.getStageRoot() != null) child.setStageRoot(null)
        children.removeAt(index)
        child.afterRemoved()
    }

    fun removeChildren() {
        threadController.checkThread()
        var i = 0
        val n = children.size
        // removeChild shifts the list left, so slot 0 is taken n times until the list is empty.
        while (i < n) {
            removeChild(children[0])
            i++
        }
    }

    override fun setCompositeColorTransform(value: FloatArray?) {
        super.setCompositeColorTransform(value)
        // lastColorTransform mirrors whatever composite is set, including null.
        lastColorTransform = value
    }

    override fun setStageRoot(value: Stage?) {
        super.setStageRoot(value)

        var i = 0
        // A child that is disposed during setStageRoot is counted as gone: the index and the bound
        // both drop by one, so the same slot is read again.
        var n = children.size
        while (i < n) {
            val child = children[i]
            child.setStageRoot(value)
            if (child.isDisposed) {
                i--
                n--
            }
            i++
        }
        // doAfterChildrenAdded runs only when attaching to a stage, after every child has received
        // the new root.
        if (value != null) doAfterChildrenAdded()
    }

    override fun updateColorTransform() {
        val c = this
        val parent = c.parent
        val parentTransform = parent?.getCompositeColorTransform()
        if (parentTransform == null) {
            // In the first two cases lastColorTransform holds the same array as the own or parent
            // transform, not a copy.
            lastColorTransform = c.colorTransform
        } else if (c.colorTransform == null) {
            lastColorTransform = parentTransform
        } else {
            if (super.getCompositeColorTransform() == null) {
                c.setCompositeColorTransform(ColorTransforms.create())
            }
            ColorTransforms.concat(c.colorTransform!!, parentTransform, super.getCompositeColorTransform()!!)
            lastColorTransform = super.getCompositeColorTransform()
        }

        // The flag is cleared before children are visited, so a child asking this container for
        // its composite gets lastColorTransform instead of starting another update.
        isColorTransformInvalid = false
        val n = children.size
        for (i in 0 until n) {
            children[i].applyColorTransform()
        }
    }

    override fun updateTransform() {
        // Each node updates itself first, then its children in list order.
        super.updateTransform()
        var i = 0
        val n = children.size
        while (i < n) {
            children[i].updateTransform()
            i++
        }
    }
}
