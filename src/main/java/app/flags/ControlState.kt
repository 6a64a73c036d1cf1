/*
 * Holds mutable checked, visible and label flags for a control; create() returns an instance with
 * isVisible explicitly false.
 */
package app.flags

class ControlState {

    var isChecked = false
    var isVisible = false
    var label = "?"

    override fun toString(): String {
        return "visible=$isVisible, checked=$isChecked"
    }

    companion object {

        fun create(): ControlState {
            val controlState = ControlState()
            controlState.isVisible = false
            return controlState
        }
    }
}
