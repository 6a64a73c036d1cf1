/*
 * Shows one landscape card's cover bitmap in an ImageView that it adds to a host view. onCreate
 * takes the parent fragment's CoverViewModel, subscribes to its coverBitmap and passes it the item
 * decoded from the arguments that create wrote. After that, each new bitmap goes to the image
 * view. attachView can run before or after the first bitmap arrives, and onDestroy unsubscribes.
 */
package app.card.view

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.landscape.CoverViewModel
import app.organizer.LandscapeViewItem
import rs.lib.mp.event.asListener
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The landscape card's cover in its portrait header: the landscape's photo, from the card's
 * CoverViewModel, shown in the view the card hands to attachView.
 */
class CoverFragment : Fragment() {
    private var imageView: ImageView? = null
    private var viewModel: CoverViewModel? = null
    /**
     * Before attachView runs, imageView is null and arriving bitmaps are not shown.
     */
    private val bitmapListener = asListener { bitmap: Bitmap? -> imageView?.setImageBitmap(bitmap) }

    fun attachView(view: View) {
        val image = ImageView(view.context)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        (view as ViewGroup).addView(image, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        imageView = image
        // viewModel is only set once onCreate has run, so an earlier attachView shows nothing
        // until the listener fires.
        viewModel?.let { image.setImageBitmap(it.coverBitmap.value) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProviders.of(requireParentFragment()).get(CoverViewModel::class.java)
        this.viewModel = viewModel
        viewModel.coverBitmap.add(bitmapListener)
        // This must use the same argument key that create writes, or checkNotNull throws.
        val item = LandscapeViewItem.fromJsonString(checkNotNull(requireArguments().getString("item")))
        item.landscapeInfo = LandscapeInfoCollection.get(item.landscapeId)
        viewModel.setLandscapeItem(item)
    }

    override fun onDestroy() {
        viewModel?.coverBitmap?.remove(bitmapListener)
        imageView = null
        super.onDestroy()
    }

    companion object {
        fun create(item: LandscapeViewItem): CoverFragment {
            val fragment = CoverFragment()
            val args = Bundle()
            args.putString("item", item.toJsonString())
            fragment.arguments = args
            return fragment
        }
    }
}
