/*
 * Pairs an action-mode state with an optional landscape. equals compares both. hashCode uses only
 * the landscape (1 when it is null), so holders that differ only in state share a hash.
 */
package app.organizer

class ActionModeHolder {
    var actionModeState: ActionModeState = ActionModeState(started = false)

    var landscape: LandscapeViewItem? = null

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is ActionModeHolder) {
            return false
        }
        if (hashCode() != other.hashCode()) {
            return false
        }

        // Unequal when exactly one side has a landscape.
        if ((this.landscape == null) != (other.landscape == null)) {
            return false
        }

        if (landscape != null && landscape != other.landscape) {
            return false
        }


        if (this.actionModeState != other.actionModeState) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        return landscape?.hashCode() ?: 1
    }
}
