/*
 * Binds the single random-landscape row, view type 5, from the first item of its category. It sets
 * the translated title and summary, the selection state and the new badge. The icon is sized to
 * the picture container's measured height, or a fixed dimension on KitKat and below. A square
 * placeholder is cut from a drawable once and cached for the holder. A coroutine shows the
 * placeholder, loads the thumbnail with left-rounded corners on the IO dispatcher, and swaps it in
 * when a bitmap comes back.
 */
package app.control

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.debug2.Localizer
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import com.squareup.picasso.Picasso
import app.dialogs.loadBitmapOrNull
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import landscape.R
import app.coroutines.AppDispatchers
import ui.visible

class RandomLandscapeViewHolder(itemView: View, myCallback: ClickListener) :
    BaseCategoryViewHolder(itemView) {
    override fun getViewType(): Int {
        return 5
    }

    private val callback = myCallback
    private val context = itemView.context
    private val propertiesView = itemView.findViewById<View>(R.id.properties)
    private val titleView = itemView.findViewById<TextView>(R.id.title)
    private val summaryView = itemView.findViewById<TextView>(R.id.summary)
    private val newView = itemView.findViewById<View>(R.id.iv_new)
    /**
     * Built on first use and then reused, so later binds keep the bitmap cut for the first size
     * even if the icon size changes.
     */
    private var placeholderDrawable: Drawable? = null
    private val iconView = itemView.findViewById<ImageView>(R.id.icon)

    private fun getPlaceholder(size: Int): Drawable {
        if (placeholderDrawable == null) {
            // scale the shorter side to the target size, then crop a centered square
            val bd = ContextCompat.getDrawable(
                itemView.context,
                R.drawable.random_placeholder
            ) as BitmapDrawable
            val bModel = bd.bitmap
            // Example: a 300x200 drawable at size 100 gives scale 0.5 and a 150x100 bitmap. The
            // width branch then crops a 100x100 square starting at x=25. A 200x300 drawable
            // becomes 100x150 and is cropped starting at y=25.
            val scale = size.toFloat() / minOf(bModel.width, bModel.height)
            val bitmap = Bitmap.createScaledBitmap(
                bModel,
                (bModel.width * scale).roundToInt(),
                (bModel.height * scale).roundToInt(), true
            )
            // The branch tests the scaled width. The shorter scaled side equals size, so only the
            // longer side is cropped.
            val offset = if (bitmap.width > size) {
                //crop by width
                val dW = bitmap.width - size
                Bitmap.createBitmap(bitmap, dW / 2, 0, size, size)
            } else {
                val dH = bitmap.height - size
                Bitmap.createBitmap(bitmap, 0, dH / 2, size, size)
            }
            // createBitmap can return its source when the crop covers the whole bitmap, as for a
            // square drawable, so the scaled bitmap is recycled only when a new one was made.
            if (offset !== bitmap) bitmap.recycle()
            placeholderDrawable = BitmapDrawable(resources, offset)
        }
        return checkNotNull(placeholderDrawable)
    }

    /**
     * A getter, so using it from getPlaceholder above this declaration still reads the context's
     * current resources.
     */
    private val resources: Resources get() = context.resources

    private fun onClick(landscapeViewItem: LandscapeViewItem, view: View) {
        callback.onClick(layoutPosition, landscapeViewItem)
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun bind(position: Int, categoryViewItem: CategoryViewItem) {
        // The category must hold at least one item; an empty list throws IndexOutOfBoundsException
        // here.
        val item = categoryViewItem.items[0]
        val pictureView = itemView.findViewById<View>(R.id.picture_container)
        propertiesView.visible = item.isSelected
        val selectedIcon = itemView.findViewById<View>(R.id.selected_icon)
        selectedIcon.isSelected = item.isSelected
        itemView.findViewById<View>(R.id.selected_frame).isSelected = item.isSelected
        itemView.setOnClickListener { onClick(item, it) }
        titleView.text = Localizer.translate("Random landscape")
        summaryView.text = Localizer.translate("New landscape every day")
        newView.visibility = if (categoryViewItem.isNew) View.VISIBLE else View.GONE

        //adjust icon size
        val defSize = itemView.resources.getDimensionPixelSize(R.dimen.random_icon_size)
        val iconSize =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                //SDK > Kitkat
                pictureView.measure(0, 0)
                pictureView.measuredHeight
            } else {
                defSize
            }
        val p = iconView.layoutParams
        p.height = iconSize
        p.width = iconSize
        iconView.layoutParams = p
        // A new FrameLayout.LayoutParams replaces any margins or gravity the selected icon had,
        // keeping only the square size.
        selectedIcon.layoutParams =
            FrameLayout.LayoutParams(iconSize, iconSize)

        val placeholder = getPlaceholder(iconSize)
        //load image
        val offset = resources.getDimensionPixelSize(R.dimen.random_icon_corner_radius)
        // The placeholder is set inside the coroutine, and the code after withContext resumes on
        // the launching dispatcher to touch the view.
        CoroutineScope(AppDispatchers.main + Dispatchers.Main).launch {
            iconView.setImageDrawable(placeholder)

            // Runs on Dispatchers.IO so the blocking Picasso load stays off the main thread.
            val bitmap = withContext(Dispatchers.IO) {
                Picasso.get()
                    .load(item.thumbnailUrl)
                    .transform(
                        RoundedCornersTransformation(
                            offset, 0,
                            RoundedCornersTransformation.CornerType.LEFT
                        )
                    )
                    .centerCrop()
                    .resize(iconSize, iconSize)
                    .loadBitmapOrNull()
            }
            // A null bitmap leaves the placeholder in place.
            bitmap?.run {
                iconView.setImageBitmap(this)
            }
        }
    }
}
