/*
 * Binds a ContentItem into a card row and turns its taps into calls on ItemActions or on the
 * pressListener set by the adapter. Views are looked up once in init and reused when the holder is
 * recycled, so bindItem resets each listener, visibility and elevation it may have changed on an
 * earlier bind. The optional views are nullable so the same code serves a layout that lacks them.
 */
package app.banner.list

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.content.ContentItem
import app.res.Dimens
import app.res.LocationCardIds
import app.weather.WeatherIconBinder
import com.google.android.material.button.MaterialButton

class ContentViewHolder constructor(
    view: View,
    private val callback: ItemActions,
    draggable: Boolean,
    selected: Boolean
) : BaseItemViewHolder<ListItem>(view) {
    /**
     * These are non-null types, so every layout inflated for this holder must contain a title, an
     * icon and an info button, or init throws.
     */
    private val titleView: TextView
    private val iconView: ImageView
    private val infoButton: View
    private val subtitleView: TextView?
    private val progressBar: ProgressBar?
    private val actionButton: Button?
    private val extraContainer: View?
    private val footnoteView: View?
    private val footnoteView2: TextView?
    private var dragging = false
    private var selected: Boolean = false
    /**
     * ItemAdapter reassigns this on each bind; when it is null, a long press or an icon touch only
     * consumes the event.
     */
    var pressListener: ((BaseItemViewHolder<in ListItem>) -> Unit)? = null

    init {
        isDraggable = draggable
        this.selected = selected
        titleView = itemView.findViewById<TextView>(LocationCardIds.title)
        iconView = itemView.findViewById<ImageView>(LocationCardIds.icon)
        infoButton = itemView.findViewById<View>(LocationCardIds.infoButton)
        subtitleView = itemView.findViewById<TextView>(LocationCardIds.subtitle)
        progressBar = itemView.findViewById<ProgressBar>(LocationCardIds.progress)
        actionButton = itemView.findViewById<Button>(LocationCardIds.actionButton)
        extraContainer = itemView.findViewById<View>(LocationCardIds.extraContainer)
        footnoteView = itemView.findViewById<View>(LocationCardIds.footnote)
        footnoteView2 = itemView.findViewById<TextView>(LocationCardIds.footnote2)
    }

    /**
     * Other item types are ignored, leaving the views as the previous bind set them.
     */
    override fun bind(position: Int, item: ListItem) {
        if (item is ContentItem) {
            bindItem(position, item)
        }
    }

    override fun isSelected(): Boolean {
        return selected
    }

    override fun setSelected(value: Boolean) {
        this.selected = value
    }

    /**
     * SwipeCallback calls this with isCurrentlyActive while drawing and with false when the
     * gesture ends.
     */
    override fun setDragging(value: Boolean) {
        if (value) {
            ViewCompat.setElevation(itemView, 16f)
        } else {
            ViewCompat.setElevation(itemView, 0f)
        }
        dragging = value
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bindItem(position: Int, item: ContentItem) {
        // Removes any raise left over if this recycled holder was last drawn while dragging.
        ViewCompat.setElevation(itemView, 0f)
        val fixed = item.fixed
        val title = item.title()
        titleView.setText(title)
        val loading = item.isLoading

        val iconType = item.iconType()
        // A loading item hides its icon even when it has an icon type: a type other than NONE with
        // loading true still gives GONE.
        val showIcon = iconType != ContentItem.IconType.NONE && !loading
        iconView.visibility = if (showIcon) View.VISIBLE else View.GONE
        if (showIcon) {
            val iconResource = IconMapper.iconResource(iconType)
            iconView.setImageResource(iconResource)
        }

        // Cleared first because a recycled holder may still carry the listener from a selected
        // item; returning true marks the long press as handled.
        itemView.setOnLongClickListener(null)
        if (item.selected) {
            itemView.setOnLongClickListener {
                this.pressListener?.let { it(this) }
                true
            }
        }

        // Re-enabled here because a tap disables it, which blocks repeated presses until the next
        // bind.
        infoButton.setEnabled(true)
        infoButton.setVisibility(if (item.hasInfoButton()) View.VISIBLE else View.GONE)
        infoButton.setOnClickListener { v: View ->
            infoButton.setEnabled(false)
            callback.onPress(v, item)
        }

        // The click listener removes itself on the first tap, so one icon tap queues one click
        // until the holder is bound again.
        if (showIcon && item.isIconClickable()) {
            iconView.setEnabled(true)
            iconView.setOnClickListener {
                iconView.setOnClickListener(null)
                callback.onIconClick(item)
            }
        } else {
            iconView.setEnabled(false)
            iconView.setOnClickListener(null)
        }

        // Касание иконки передаётся слушателю нажатия
        if (item.selected) {
            // Enabled even when the icon is not clickable, so the touch listener still receives
            // ACTION_DOWN; every other action returns false.
            iconView.setEnabled(true)
            iconView.setOnTouchListener { v: View?, event: MotionEvent ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    this.pressListener?.let { it(this) }
                    return@setOnTouchListener true
                }
                false
            }
        } else {
            iconView.setOnTouchListener(null)
        }

        // A row tap goes to onItemClick, while the action button goes to onActionClick.
        itemView.setOnClickListener { v: View? ->
            callback.onItemClick(item)
        }

        // TextUtils.isEmpty is true both for null and for an empty string, so either one hides the
        // subtitle.
        val showSubtitle = !TextUtils.isEmpty(item.subtitle())
        // Only fixed items update the progress bar and the action button; for other items their
        // visibility stays as inflated or as last set.
        val showButtons = fixed
        val showActionButton = showButtons && item.hasActionButton()
        if (subtitleView != null) {
            subtitleView.setVisibility(if (showSubtitle) View.VISIBLE else View.GONE)
        }
        if (showSubtitle) {
            subtitleView?.setText(item.subtitle())
        }
        if (showButtons) {
            progressBar?.setVisibility(if (item.isLoading) View.VISIBLE else View.GONE)
            actionButton?.setVisibility(if (item.hasActionButton()) View.VISIBLE else View.GONE)
        }
        if (showActionButton) {
            // The action button must be a MaterialButton here, or the cast throws.
            val materialButton = actionButton as MaterialButton
            val actionIconResource = IconMapper.iconResource(item.actionIconType())
            materialButton.setIconResource(actionIconResource)
            materialButton.iconPadding = itemView.context.resources.getDimensionPixelSize(Dimens.iconPadding)
            materialButton.text = item.actionText()
            materialButton.setOnClickListener { callback.onActionClick(item) }
        }
        // The footnote shows while busy or when weather data exists; for example, busy with no
        // weather shows only its progress bar.
        if (footnoteView != null) {
            val weatherInfo = item.weatherInfo()
            footnoteView.setVisibility(
                if (item.isBusy || weatherInfo != null) View.VISIBLE else View.GONE
            )
            // These lookups search only inside footnoteView, not the whole card.
            val temperatureTextView = footnoteView.findViewById<TextView>(LocationCardIds.temperature)
            temperatureTextView.setVisibility(if (weatherInfo != null) View.VISIBLE else View.GONE)
            val weatherIconView = footnoteView.findViewById<ImageView>(LocationCardIds.icon)
            weatherIconView.setVisibility(if (weatherInfo != null) View.VISIBLE else View.GONE)
            if (weatherInfo != null) {
                temperatureTextView.setText(weatherInfo.temperature)
                // The icon id is the base plus iconIndex, so index 3 gives base + 3; the weather
                // icons need consecutive resource ids.
                val weatherIconResource =
                    WeatherIconBinder.iconResourceBase() + weatherInfo.iconIndex
                weatherIconView.setImageResource(weatherIconResource)
            }
            // This local shadows the progressBar field and refers to the weather progress bar
            // inside the footnote.
            val progressBar = footnoteView.findViewById<ProgressBar>(LocationCardIds.weatherProgress)
            progressBar.setVisibility(if (item.isBusy) View.VISIBLE else View.GONE)
        }

        val footnote2Text = item.footnote2Text()
        // The text only needs to be non-null: an empty string still leaves the view visible but
        // blank.
        val showFootnote2 = footnoteView2 != null && footnote2Text != null
        if (footnoteView2 != null) {
            footnoteView2.setVisibility(if (showFootnote2) View.VISIBLE else View.GONE)
        }
        if (showFootnote2) {
            footnoteView2?.setText(footnote2Text)
        }
    }
}
