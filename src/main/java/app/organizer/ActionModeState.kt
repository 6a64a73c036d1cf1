/*
 * Tracks whether action mode has started, along with its ActionList. addAction builds items titled
 * by describeAction. Equality needs matching started flags and equal action lists. The hash comes
 * from the actions alone.
 */
package app.organizer

import app.debug2.Localizer

class ActionModeState(
    var started: Boolean = true
) {
    var actions: ActionList = ActionList()

    private val actionVisibility = LinkedHashMap<Int, Boolean>()

    /**
     * Appends without checking for duplicates, and returns the created item so callers can adjust
     * it.
     */
    fun addAction(
        id: Int,
        showAsAction: Boolean = false
    ): ActionStateItem {
        val action = ActionStateItem(
            id = id,
            title = describeAction(id),
            showAsAction = showAsAction
        )
        actions.add(action)
        return action
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is ActionModeState) {
            return false
        }
        if (hashCode() != other.hashCode()) {
            return false
        }

        if (started != other.started) {
            return false
        }

        if (actions != other.actions) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        return actions.hashCode()
    }

    override fun toString(): String {
        return String.format("ActionModeState: started=" + started + ", " + actions)
    }

    companion object {
        /**
         * Maps the listed action ids to translated titles. Any other id gives the untranslated
         * "Unknown". Example: 4096 returns the translation of "Delete", and 3 returns "Unknown".
         */
        fun describeAction(actionId: Int): String {
            return when (actionId) {
                1 -> Localizer.translate("Properties")
                256 -> Localizer.translate("Comments")
                65536 -> Localizer.translate("Pan and Crop")
                1048576 -> Localizer.translate("Horizon Level")
                16777216 -> Localizer.translate("Sky edge")
                16 -> Localizer.translate("Share")
                2 -> Localizer.translate("Surprises")
                268435456 -> Localizer.translate("Erase the sky")
                4096 -> Localizer.translate("Delete")
                else -> "Unknown"
            }
        }
    }
}
