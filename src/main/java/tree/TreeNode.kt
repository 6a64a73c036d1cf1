package tree

import groups.AdapterItem

/**
 * A group of rows: a header row, then, while expanded, the rows of its children, each a row or a
 * group of its own. Positions count the header as 0 and the children from 1.
 */
open class TreeNode(private val header: AdapterItem) : AdapterItem {
    private val children = ArrayList<AdapterItem>()
    override var onChange: (() -> Unit)? = null

    var isExpanded: Boolean = false
        set(value) {
            field = value
            notifyChanged()
        }

    val childCount: Int get() = children.size

    val groupCount: Int get() = children.size

    override val itemCount: Int
        get() = 1 + if (isExpanded) children.sumOf { it.itemCount } else 0

    override fun getItem(position: Int): AdapterItem {
        if (position == 0) return header
        var rest = position - 1
        for (child in children) {
            if (rest < child.itemCount) return child.getItem(rest)
            rest -= child.itemCount
        }
        throw IndexOutOfBoundsException("No row $position in a group of $itemCount")
    }

    fun add(child: AdapterItem) {
        add(children.size, child)
    }

    fun add(index: Int, child: AdapterItem) {
        children.add(index, child)
        child.onChange = ::notifyChanged
        notifyChanged()
    }

    fun remove(child: AdapterItem) {
        if (children.remove(child)) {
            child.onChange = null
            notifyChanged()
        }
    }

    /** The position of the header or of a child: 0 for the header, the child's index plus 1. */
    fun positionOf(item: AdapterItem): Int = if (item == header) 0 else children.indexOf(item) + 1

    fun indexOf(child: AdapterItem): Int = children.indexOf(child)

    private fun notifyChanged() {
        onChange?.invoke()
    }
}
