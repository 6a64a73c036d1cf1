package app.control

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import app.organizer.ActionModeState

/**
 * Clicks in the organizer's action mode bar, and its closing by the user.
 */
interface ActionModeListener {
    fun onMenuItemClick(itemId: Int)
    fun onClose()
}

/**
 * Shows the activity's action mode while the state is started, with one menu item per action.
 */
class ActionModeController(private val activity: AppCompatActivity) {
    private var listener: ActionModeListener? = null
    private var actionMode: ActionMode? = null
    private var state = ActionModeState(false)

    private val callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.clear()
            for (action in state.actions.getActions()) {
                val item = menu.add(Menu.NONE, action.id, Menu.NONE, action.title)
                item.setShowAsAction(if (action.showAsAction) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER)
            }
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            listener?.onMenuItemClick(item.itemId)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // A mode finished by update or dispose is already forgotten; only a user close is
            // reported.
            if (actionMode !== mode) return
            actionMode = null
            listener?.onClose()
        }
    }

    fun setListener(listener: ActionModeListener?) {
        this.listener = listener
    }

    fun update(state: ActionModeState) {
        this.state = state
        val mode = actionMode
        if (!state.started) {
            actionMode = null
            mode?.finish()
            return
        }
        if (mode == null) {
            actionMode = activity.startSupportActionMode(callback)
        } else {
            mode.invalidate()
        }
    }

    fun dispose() {
        listener = null
        val mode = actionMode
        actionMode = null
        mode?.finish()
    }
}
