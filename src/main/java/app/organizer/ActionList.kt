/*
 * An ordered list of ActionStateItem with lookup and removal by id, and value equality. Two lists
 * are equal when they hold equal items in the same order. hashCode is the backing list's hash, so
 * equals compares hashes first as an early exit.
 */
package app.organizer

class ActionList {
    private val actions: MutableList<ActionStateItem> = ArrayList()

    fun add(action: ActionStateItem) {
        actions.add(action)
    }

    fun hasActions(): Boolean = actions.isNotEmpty()

    /**
     * Returns the backing list itself, so later add and removeById calls are visible through it.
     */
    fun getActions(): List<ActionStateItem> = actions

    fun containsId(id: Int): Boolean = actions.any { it.id == id }

    fun removeById(id: Int) {
        // add allows duplicate ids, and this removes every item with the id.
        actions.removeAll { it.id == id }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is ActionList) {
            return false
        }
        if (hashCode() != other.hashCode()) {
            return false
        }

        if (actions.size != other.getActions().size) {
            return false
        }

        for (i in actions.indices) {
            val a1 = actions[i]
            val a2 = other.getActions()[i]
            if (a1 != a2) {
                return false
            }
        }

        return true
    }

    override fun hashCode(): Int {
        return actions.hashCode()
    }

    override fun toString(): String {
        return "menu flags=" + actions.joinToString(",")
    }
}
