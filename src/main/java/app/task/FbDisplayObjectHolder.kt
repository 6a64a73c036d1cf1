package app.task

/**
 * Kept as a display object's data when it was built from an FbDob node without its children, so
 * that the children can be built and inserted later by name.
 */
class FbDisplayObjectHolder(@JvmField val fbDob: FbDob) {
    /**
     * The direct child node with the given name.
     */
    fun findChild(name: String): FbDob? {
        for (i in 0 until fbDob.childCount()) {
            val child = fbDob.getChild(i)
            if (child.name == name) return child
        }
        return null
    }
}
