/*
 * Drives the row that offers to create a landscape from a photo. The title is translated once when
 * the holder is built. bind() wires camera, gallery and whole-row clicks to the callback, then
 * asks the callback to show or hide its buttons tip from the callback's current ButtonsState.
 */
package app.control

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.debug2.Localizer
import app.organizer.ButtonsState
import java.lang.ref.WeakReference
import landscape.R

class CreateLandscapeViewHolder(itemView: View, private val callback: CreateLandscapeCallback) :
    OrganizerViewHolder(itemView) {
    var activityRef = WeakReference<Activity>(null)
    override fun getViewType(): Int {
        return 7
    }

    /**
     * These getters run findViewById again on every access rather than caching the view.
     */
    private val leftIcon get() = itemView.findViewById<View>(R.id.left_icon)
    private val rightIcon get() = itemView.findViewById<View>(R.id.right_icon)
    private val titleView get() = itemView.findViewById<TextView>(R.id.text)

    init {
        // Set in init, so the title is translated once per holder and not on each bind.
        titleView.text = Localizer.translate("Create landscape from your photo")
    }

    /**
     * Buttons are attached only when a state exists and showButtons is true; a null state goes to
     * hideButtonsTip().
     */
    private fun updateButtons(state: ButtonsState?) {
        if (state != null && state.showButtons) {
            val buttonsView = itemView.findViewById<View>(R.id.buttons)
            callback.showButtonsTip(buttonsView)
        } else {
            callback.hideButtonsTip()
        }
    }

    fun bind() {
        leftIcon.setOnClickListener(this::onCameraClick)
        rightIcon.setOnClickListener(this::onGalleryClick)
        itemView.setOnClickListener(this::onItemClick)
        // Runs after the listeners are attached, so each rebind re-reads the callback's current
        // state and shows or hides the tip.
        updateButtons(callback.buttonsState)
    }

    private fun onCameraClick(view: View) {
        callback.onCameraClick()
    }

    private fun onGalleryClick(view: View) {
        callback.onGalleryClick()
    }

    private fun onItemClick(view: View) {
        callback.onCreateLandscapeClick()
    }
}
