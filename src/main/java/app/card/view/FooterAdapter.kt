/*
 * Shows one footer row whose look follows status. PROGRESS shows only the progress view, and ERROR
 * shows the translated message and a retry button. Any other state hides all three. setStatus
 * rebinds row 0 only when the status really changes, and bind reads the adapter's fields at that
 * moment.
 */
package app.card.view

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.debug2.Localizer
import common.Status
import ui.ViewUtils

/**
 * One footer row below a list: a progress view while loading, a message and a retry button after
 * an error, nothing otherwise.
 */
class FooterAdapter : RecyclerView.Adapter<FooterViewHolder>() {
    private var status = Status.DEFAULT
    private var retryListener: RetryListener? = null

    fun setStatus(status: Status) {
        if (this.status == status) return
        this.status = status
        notifyItemChanged(0)
    }

    fun setRetryListener(listener: RetryListener?) {
        retryListener = listener
    }

    override fun getItemCount(): Int = 1

    /**
     * This fixed negative id cannot match the header's 0 or any comment row's id, since those are
     * at least 1.
     */
    override fun getItemId(position: Int): Long = FOOTER_ID

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
        val view = ViewUtils.inflater(parent).inflate(R.layout.footer_item, parent, false)
        return StatusHolder(view)
    }

    override fun onBindViewHolder(holder: FooterViewHolder, position: Int) {
        holder.bind()
    }

    private inner class StatusHolder(itemView: View) : FooterViewHolder(itemView) {
        override fun bind() {
            ViewUtils.setVisible(itemView.findViewById(R.id.progress), status == Status.PROGRESS)
            val isError = status == Status.ERROR
            val messageView = itemView.findViewById<TextView>(R.id.message)
            ViewUtils.setVisible(messageView, isError)
            messageView.text = Localizer.translate("Error")
            val button = itemView.findViewById<Button>(R.id.button)
            ViewUtils.setVisible(button, isError)
            button.text = Localizer.translate("Retry")
            // The listener is read when the button is pressed, so one set after binding still
            // receives the press; with none set, the press does nothing.
            button.setOnClickListener { retryListener?.onRetry() }
        }
    }

    companion object {
        private const val FOOTER_ID = -2L
    }
}
