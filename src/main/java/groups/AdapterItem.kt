package groups

/**
 * A part of a grouped list: one row, or a group of rows. onChange is called when the part's rows
 * change, so that its group, and finally the adapter, can redraw them.
 */
interface AdapterItem {
    val itemCount: Int

    var onChange: (() -> Unit)?

    /** The row at position, counted within this part. */
    fun getItem(position: Int): AdapterItem
}
