/*
 * Binds one landscape thumbnail cell. It tells the listener about the item, then loads the
 * thumbnail or a placeholder. Every badge is reset before the lock, new and favorite flags decide
 * which ones return. The title or a standalone favorite icon comes next, then the click listeners
 * are re-attached. Last come the night-view icon and a footer with a compact download count.
 */
package app.control

import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import com.squareup.picasso.Picasso
import app.core.TimeUtils
import landscape.R
import settings.AppSettings.DeviceType
import ui.visible

class LandscapeItemViewHolder(itemView: View, private val listener: ThumbnailListener) :
    ItemViewHolder(itemView) {
    private val titleContainer = itemView.findViewById<View>(R.id.title_container)
    private val titleView = titleContainer.findViewById<TextView>(R.id.text)
    private val trialIcon = titleContainer.findViewById<ImageView>(R.id.iv_trial)
    private val trialStandaloneIcon = itemView.findViewById<ImageView>(R.id.iv_trial_standalone)
    private val pictureView = itemView.findViewById<ImageView>(R.id.picture)
    private val lockedIcon = itemView.findViewById<ImageView>(R.id.iv_locked)
    private val newLockedIcon = itemView.findViewById<ImageView>(R.id.iv_new_locked)
    private val newIcon = itemView.findViewById<ImageView>(R.id.iv_new)
    private val bottomRightIcon = itemView.findViewById<ViewGroup>(R.id.bottom_right_icon)
    private val footer = itemView.findViewById<View>(R.id.footer)
    private val properties = itemView.findViewById<View>(R.id.properties)
    private val footerText = footer.findViewById<TextView>(R.id.text)

    /**
     * Applied to lockedIcon only for lockable items that are still locked; while it is null the
     * icon's image is cleared.
     */
    var lockDrawable: Drawable? = null

    override fun bind(position: Int, categoryViewItem: CategoryViewItem, item: LandscapeViewItem) {
        // Called on every bind, whether or not the item is selected.
        listener.onSelect(item)
        properties.visible = item.isSelected

        val thumbUrl = item.thumbnailUrl
        // TextUtils.isEmpty treats null as empty, so a missing URL also takes the placeholder
        // branch.
        if (categoryViewItem.showThumbnails && !TextUtils.isEmpty(thumbUrl)) {
            listener.loadThumbnail(position, item, pictureView)
        } else {
            // into() on the same ImageView cancels any earlier Picasso request for it, so a
            // recycled cell gets the placeholder in place of the previous item's thumbnail.
            Picasso.get()
                .load("file:///sdcard/nofileatall.jpg")
                .placeholder(R.drawable.placeholder)
                .into(pictureView)
        }
        // hide badges.
        trialStandaloneIcon.visible = false
        // Holders are recycled, so every badge is hidden first; otherwise badges from the item
        // shown before would stay.
        trialIcon.visible = false
        lockedIcon.visible = false
        newLockedIcon.visible = false
        newIcon.visible = false

        // Example: isNew=true and unlocked=false shows lockedIcon and newLockedIcon; the same item
        // once unlocked shows only newIcon.
        if (item.isLockable) {
            val showNew = item.isNew
            val unlocked = item.unlocked
            lockedIcon.visibility = if (unlocked) View.GONE else View.VISIBLE
            if (!unlocked) lockedIcon.setImageDrawable(lockDrawable)
            newLockedIcon.visible = showNew && !unlocked
            newIcon.visible = showNew && unlocked
        } else {
            // Example: new and premium shows only newLockedIcon; not new but premium shows only
            // lockedIcon; new but not premium shows only newIcon.
            val showNew = item.isNew
            val premium = item.isPremium
            newIcon.visible = showNew && !premium
            lockedIcon.visible = !showNew && premium
            newLockedIcon.visible = showNew && premium
        }

        // Premium items never show a title, so the isPremium test in the next if is already
        // implied.
        val showTitle = item.showTitle && !item.isPremium
        titleContainer.visible = showTitle
        if (showTitle && !item.isPremium) {// show title
            val title = item.title
            titleView.visibility = if (!TextUtils.isEmpty(title)) View.VISIBLE else View.GONE
            titleView.text = title

            val defaultPadding =
                itemView.context.resources.getDimensionPixelSize(R.dimen.title_left_padding)
            // A favorite drops the left padding, and trialIcon appears in the title row in its
            // place.
            val leftPadding = if (item.isFavorite) 0 else defaultPadding

            trialIcon.visible = item.isFavorite
            titleView.setPadding(
                leftPadding,
                titleView.paddingTop,
                titleView.paddingRight,
                titleView.paddingBottom
            )
        } else if (item.isFavorite) {
            // With no title, a favorite hides every other badge and shows only the standalone
            // trial icon. Example: a premium favorite ends with just trialStandaloneIcon.
            newIcon.visible = false
            newLockedIcon.visible = false
            lockedIcon.visible = false
            trialStandaloneIcon.visible = item.isFavorite
        }

        // The focus-change listener is cleared and not set again; the click listeners are replaced
        // below with ones bound to this item.
        itemView.setOnLongClickListener(null)
        itemView.onFocusChangeListener = null
        itemView.setOnClickListener(null)
        itemView.isSelected = item.isSelected
        // On tablets the selected cell also requests focus.
        if (DeviceType.isTablet() && item.isSelected) {
            itemView.isSelected = true
            itemView.requestFocus()
        }
        // The activated state mirrors whether the item is downloaded.
        itemView.isActivated = item.isDownloaded
        itemView.setOnLongClickListener { onLongClick(item, it) }
        itemView.setOnClickListener { onClick(item, it) }

        // clip the picture to its outline where supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pictureView.clipToOutline = true
        }

        bottomRightIcon.visible = item.hasNightView

        // The footer appears only when a download count exists; otherwise its old text stays but
        // is hidden.
        footer.visible = item.downloads != null
        item.downloads?.let { downloads ->
            footerText.text = TimeUtils.formatCompact(downloads.toLong())
        }
    }

    private fun onLongClick(item: LandscapeViewItem, view: View): Boolean {
        // Reads layoutPosition at click time rather than the bind position, so it follows moves
        // made after bind.
        return listener.onLongPress(layoutPosition, item)
    }

    private fun onClick(item: LandscapeViewItem, view: View) {
        listener.onTap(layoutPosition, item)
    }
}
