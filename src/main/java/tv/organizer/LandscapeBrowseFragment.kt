/*
 * Shows landscape categories as leanback browse rows, one row of cards per category, driven by an
 * organizer view model. onCreate wires a thumbnail loader and LiveData observers, then passes
 * arguments and saved state to the view model and asks it to load categories. Later emissions
 * rebuild rows, move the selection, toggle the progress bar, show or dismiss an unlock dialog, and
 * launch the landscape card screen. Card taps, thumbnail requests and select actions flow back to
 * the view model through one listener. Activity results also return to the view model, with their
 * result codes mapped.
 */
package tv.organizer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.HeaderItem
import app.compat.DisplayUtil
import app.compat.bundleToMap
import app.compat.toBundle
import app.control.ThumbnailListener
import app.debug2.Localizer
import app.dialog.UnlockDialogBuilder
import app.host2.HostApp
import app.intent.applyIntent
import app.landscape.thumbnail.ImageViewThumbnailLoader
import app.organizer.CategoryOptions
import app.organizer.CategoryPlacement
import app.organizer.CategoryViewItem
import app.organizer.UnlockOfferOptions
import app.organizer.LandscapeOrganizerViewModel
import app.organizer.LandscapeViewItem
import app.prompt.Log2
import app.util.Bundle2
import common.ActivityRequest
import common.Options2
import rs.lib.mp.event.asListener
import rs.lib.mp.pixi.Point
import yo.app.R
import yo.host.ui.landscape.ViewModelFactory
import yo.host.ui.landscape.card.LandscapeCardActivity

class LandscapeBrowseFragment : BrowseSupportFragment() {
    private lateinit var viewModel: LandscapeOrganizerViewModel
    /**
     * Holds the unlock dialog now shown, so a hidden offer state can dismiss it; it is cleared on
     * dismiss or when the builder's change event fires.
     */
    private var currentDialog: AlertDialog? = null
    /**
     * One ListRowPresenter draws every category row, and each rebuilt rows adapter reuses it.
     */
    private val presenterSelector = ListRowPresenter()
    private lateinit var thumbnailLoader: ImageViewThumbnailLoader

    /**
     * Created on first access in populateCategories, so all card presenters share a single
     * handler.
     */
    private val actionListenerHolder = lazy { CardActionHandler() }
    private val actionListener: ThumbnailListener get() = actionListenerHolder.value

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request carries the mapped result code and the returned intent's data, and is then
        // handed to the view model.
        val request = ActivityRequest(requestCode, mapResultCode(resultCode))
        request.applyIntent(data)
        viewModel.onActivityResult(request)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("onCreate")
        // When the host model is not ready, onCreate returns with no title, observers, loader or
        // view model set.
        if (!HostApp.instance.modelLoader.isReady()) {
            return
        }
        val context = requireActivity()
        title = Localizer.translate("Landscapes")
        setHeaderPresenterSelector(CategoryPresenterSelector())
        // Thumbnails are square: 200 dp converted to pixels for this display is used as both width
        // and height.
        val size = DisplayUtil.dpToPx(context, 200)
        val h = size.toFloat()

        thumbnailLoader = ImageViewThumbnailLoader(context).apply {
            placeholderRes = R.drawable.tv_landscape_thumb_placeholder
            setTransformEnabled(false)
            setThumbnailSize(Point(h, h))
            // Each ready event from the loader is forwarded to the view model.
            readyEvents.addListener(asListener {
                viewModel.onThumbnailLoadingFinished()
            })
        }

        // The view model is scoped to the activity, so it outlives this fragment's recreation and
        // is shared with the activity's other users.
        viewModel = androidx.lifecycle.ViewModelProvider(context, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        viewModel.categoryState.observe(this) { scrollToCategory(it) }
        viewModel.categoriesLoaded.observe(this) {
            log("categoriesUpdated")
            refreshCategories()
        }
        viewModel.progressState.observe(this) {
            // Null emissions leave the progress bar as it is.
            if (it == null) {
                return@observe
            }
            if (it.visible) {
                progressBarManager.show()
            } else {
                progressBarManager.hide()
            }
        }
        viewModel.unlockOfferState.observe(this, this::updateDialog)
        viewModel.categoryPlacement.observe(this, this::handleScrollState)
        viewModel.activityRequestState.observe(this, this::launchLandscapeCard)
        viewModel.categoryPlacement.observe(this, this::handleScrollState)
        // Arguments must be set, because requireArguments throws otherwise; both bundles are
        // converted to maps before they reach the view model.
        val args = Bundle2(requireArguments().bundleToMap())
        val savedState = savedInstanceState?.let { Bundle2(it.bundleToMap()) }
        viewModel.onViewCreated(args, savedState)
        // Loading starts only after the view model has received the arguments and the saved state.
        viewModel.loadCategories()
    }

    /**
     * Moves the selection to the row whose category id matches, unless the options mark the
     * category as expanded. With ids [a, b, c] and target c, row 2 is selected; an unknown id or
     * no categories leaves the selection unchanged.
     */
    private fun scrollToCategory(options: CategoryOptions) {
        if (options.isExpanded) {
            return
        }
        // Row positions match this list, because populateCategories adds one row per category in
        // the same order.
        val categories = viewModel.landscapeCategories.value as List<CategoryViewItem>?
        categories ?: return
        var selectedIndex = -1
        for ((i, value) in categories.withIndex()) {
            if (value.id == options.categoryId) {
                selectedIndex = i
                break
            }
        }
        if (selectedIndex < 0) {
            return
        }
        setSelectedPosition(selectedIndex)
    }

    override fun onStart() {
        super.onStart()
        log("onStart")
    }

    /**
     * Finds the row index in the same way as scrollToCategory, but moves the selection only for
     * vertical placements; the horizontal position is only logged.
     */
    private fun handleScrollState(placement: CategoryPlacement) {
        val categories = viewModel.landscapeCategories.value as List<CategoryViewItem>?
        categories ?: return
        var selectedIndex = -1
        for ((i, value) in categories.withIndex()) {
            if (value.id == placement.categoryId) {
                selectedIndex = i
                break
            }
        }
        log("onScrollStateChange: vertical=$selectedIndex horizontal=${placement.position}")
        if (placement.vertical) {
            setSelectedPosition(selectedIndex)
        }
    }

    /**
     * Only request code 16 opens the landscape card screen, and other codes are ignored. The same
     * code is passed on, so onActivityResult hands the result back under it.
     */
    private fun launchLandscapeCard(intentData: ActivityRequest) {
        when (intentData.code) {
            16 -> {
                val intent = Intent(context, LandscapeCardActivity::class.java)
                val map = intentData.bundle.getMap()
                val bundle = toBundle(map)
                intent.putExtras(bundle)
                startActivityForResult(intent, intentData.code)
            }
        }
    }

    /**
     * A null request is ignored, a visible request shows the dialog, and a hidden one dismisses
     * any current dialog.
     */
    private fun updateDialog(request: Options2?) {
        request ?: return
        if (request.visible) {
            showDialog(request)
        } else {
            // A local copy allows the null check to smart-cast.
            val currentDialog = currentDialog
            if (currentDialog != null) {
                currentDialog.dismiss()
                this.currentDialog = null
            }
        }
    }

    private fun showDialog(request: Options2) {
        val context = requireActivity()
        val builder = UnlockDialogBuilder(context)
        // When the builder signals a change, the stored reference is dropped, so a later hide does
        // not dismiss that dialog.
        builder.changeEvent.add(asListener({ _: Any? ->
            currentDialog = null
        }))

        // The request is assumed to also be an UnlockOfferOptions; any other Options2 throws
        // here.
        val id = (request as UnlockOfferOptions).landscapeId
        val dialog = builder.buildForLandscape(id)
        dialog.show()
        currentDialog = dialog
    }

    // Translates platform result codes into the codes the view model expects
    private fun mapResultCode(resultCode: Int): Int {
        // RESULT_CANCELED (0) becomes 11 and RESULT_OK (-1) becomes 10; any other code passes
        // through unchanged.
        return when (resultCode) {
            Activity.RESULT_CANCELED -> 11
            Activity.RESULT_OK -> 10
            else -> resultCode
        }
    }

    private fun createRowsAdapter(): ArrayObjectAdapter {
        return ArrayObjectAdapter(presenterSelector)
    }

    private fun refreshCategories() {
        val categories = viewModel.landscapeCategories.value as List<CategoryViewItem>? ?: return
        populateCategories(categories)
    }

    private fun populateCategories(categories: List<CategoryViewItem>) {
        log("populateItems: categories=${categories.size}")
        // Each refresh replaces the whole rows adapter, so rows are rebuilt rather than updated in
        // place.
        adapter = createRowsAdapter()
        val rowAdapter = checkNotNull(adapter) as ArrayObjectAdapter
        for (category in categories) {
            // Each row gets its own card presenter, and all of them share the one action listener.
            val presenter = LandscapeCardPresenter(actionListener)
            val cardAdapter = ArrayObjectAdapter(presenter)
            for ((i, landscape) in category.items.withIndex()) {
                // The position is the landscape's index within its category, and it is passed back
                // on taps and thumbnail loads.
                val item = LandscapeCardItem(i, category, landscape)
                cardAdapter.add(item)
            }
            // The row header shows the translated category title.
            rowAdapter.add(ListRow(HeaderItem(Localizer.translate(category.title)), cardAdapter))
        }
    }

    private fun log(message: String) {
        Log2.log("LandscapeOrganizerBrowseFragment", message)
    }

    private inner class CardActionHandler : ThumbnailListener {
        override fun onTap(index: Int, item: LandscapeViewItem) {
            viewModel.onItemClick(index, item)
        }

        override fun onLongPress(index: Int, item: LandscapeViewItem): Boolean {
            // Long presses are never handled here.
            return false
        }

        override fun onSelect(item: LandscapeViewItem) {
            // The delete flow is the organizer's action mode on this one item, then its delete.
            if (viewModel.onLongClick(0, item)) viewModel.onActionModeMenuItemClick(4096)
        }

        override fun loadThumbnail(index: Int, item: LandscapeViewItem, thumbnail: ImageView) {
            // Thumbnail requests go to the loader created in onCreate.
            thumbnailLoader.loadInto(index, item, thumbnail)
        }
    }

    /**
     * Every header gets a new CategoryPresenter, whatever the row.
     */
    private class CategoryPresenterSelector : PresenterSelector() {
        override fun getPresenter(o: Any): Presenter {
            return CategoryPresenter()
        }
    }
}
