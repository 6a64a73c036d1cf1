package tile

import app.radar.tile.TileParams

/**
 * Links tiles that wait on one another: each parent with its children, each child with its
 * parent.
 */
class TileIndex {
    private val children = HashMap<TileParams, MutableList<TileParams>>()
    private val parents = HashMap<TileParams, TileParams>()

    fun add(parent: TileParams, child: TileParams) {
        children.getOrPut(parent) { ArrayList() }.add(child)
        parents[child] = parent
    }

    fun getChildren(parent: TileParams): List<TileParams>? = children[parent]

    fun getParent(child: TileParams): TileParams? = parents[child]

    fun remove(parent: TileParams) {
        children.remove(parent)?.forEach { parents.remove(it) }
    }
}
