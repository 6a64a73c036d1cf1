package tv.organizer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.leanback.app.e_2
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.b_2
import androidx.leanback.widget.j0_2
import androidx.leanback.widget.v0_2
import androidx.leanback.widget.w0_2
import androidx.leanback.widget.z_2
import app.compat.CompatUtils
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
import app.organizer.LandscapeIdItem
import app.organizer.LandscapeOrganizerViewModel
import app.organizer.LandscapeViewItem
import app.prompt.Log2
import app.util.Bundle2
import common.ActivityRequest
import common.DialogRequest
import common.IntentData
import rs.lib.mp.event.asListener
import rs.lib.mp.pixi.Dimension
import yo.app.R
import yo.host.ui.landscape.ViewModelFactory
import yo.host.ui.landscape.card.LandscapeCardActivity

class LandscapeBrowseFragment : e_2() {
    private lateinit var viewModel: LandscapeOrganizerViewModel
    private var currentDialog: AlertDialog? = null
    private val presenterSelector = j0_2()
    private lateinit var thumbnailLoader: ImageViewThumbnailLoader

    private val actionListenerHolder = lazy { CardActionHandler() }
    private val actionListener: ThumbnailListener get() = actionListenerHolder.value

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val request = ActivityRequest(requestCode, mapResultCode(resultCode))
        request.applyIntent(data)
        viewModel.onActivityResult(request)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("onCreate")
        // If the host app is not ready, setup stops here, leaving viewModel and thumbnailLoader
        // uninitialized; anything touching them later would fail.
        if (!HostApp.instance.lifecycleHook.isReady()) {
            return
        }
        val context = requireActivity()
        r(Localizer.translate("Landscapes"))
        Y(CategoryPresenterSelector())
        val size = CompatUtils.dpToPx(context, 200)
        val h = size.toFloat()

        thumbnailLoader = ImageViewThumbnailLoader(context).apply {
            placeholderRes = R.drawable.tv_landscape_thumb_placeholder
            setTransformEnabled(false)
            setThumbnailSize(Dimension(h, h))
            // The listener reads viewModel lazily, which is assigned a few lines below, before any
            // thumbnail can finish loading.
            onReady.add(asListener {
                viewModel.onThumbnailLoadingFinished()
            })
        }

        // The view model is scoped to the activity, so it survives this fragment being recreated.
        viewModel = androidx.lifecycle.j0_2.f(context, ViewModelFactory.instance).a(LandscapeOrganizerViewModel::class.java)
        viewModel.categoriesLiveData.j(this) { scrollToCategory(it) }
        viewModel.loadedState.j(this) {
            log("categoriesUpdated")
            refreshCategories()
        }
        viewModel.loadingLiveData.j(this) {
            if (it == null) {
                return@j
            }
            if (it.visible) {
                y().c()
            } else {
                y().a()
            }
        }
        viewModel.installPromptLiveData.j(this, this::updateDialog)
        viewModel.scrollRequest.j(this, this::handleScrollState)
        viewModel.launchEvent.j(this, this::launchLandscapeCard)
        // This registers the same observer a second time, so each scroll request reaches
        // handleScrollState twice.
        viewModel.scrollRequest.j(this, this::handleScrollState)
        // Arguments must be present; requireArguments throws if the parent did not pass them.
        val args = Bundle2(requireArguments().bundleToMap())
        val savedState = savedInstanceState?.let { Bundle2(it.bundleToMap()) }
        viewModel.onViewCreated(args, savedState)
        viewModel.loadCategories()
    }

    private fun scrollToCategory(options: CategoryOptions) {
        // An expanded category needs no scroll, so only collapsed ones are brought into view.
        if (options.isExpanded) {
            return
        }
        val categories = viewModel.categoriesEvent.q() as List<CategoryViewItem>?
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
        // Scrolls the rows list to the matching category; an unknown id leaves the position
        // unchanged.
        J().g(selectedIndex, 1)
    }

    override fun onStart() {
        super.onStart()
        log("onStart")
    }

    private fun handleScrollState(placement: CategoryPlacement) {
        val categories = viewModel.categoriesEvent.q() as List<CategoryViewItem>?
        categories ?: return
        // Stays -1 when no category matches the placement id, and that -1 is then passed to the
        // scroll call unchanged.
        var selectedIndex = -1
        for ((i, value) in categories.withIndex()) {
            if (value.id == placement.categoryId) {
                selectedIndex = i
                break
            }
        }
        log("onScrollStateChange: vertical=$selectedIndex horizontal=${placement.position}")
        // Only vertical placements move the rows list; the horizontal position is logged but not
        // applied.
        if (placement.vertical) {
            f0(selectedIndex)
        }
    }

    private fun launchLandscapeCard(intentData: IntentData) {
        when (intentData.code) {
            // Only request code 16 opens a card; any other code is ignored, and a request without
            // a bundle map is dropped.
            16 -> {
                val intent = Intent(context, LandscapeCardActivity::class.java)
                val map = intentData.bundle?.map ?: return
                val bundle = map.toBundle()
                intent.putExtras(bundle)
                // The request code is reused so onActivityResult can hand the same code back to
                // the view model.
                startActivityForResult(intent, intentData.code)
            }
        }
    }

    private fun updateDialog(request: DialogRequest?) {
        request ?: return
        if (request.show) {
            showDialog(request)
        } else {
            val currentDialog = currentDialog
            if (currentDialog != null) {
                currentDialog.dismiss()
                this.currentDialog = null
            }
        }
    }

    private fun showDialog(request: DialogRequest) {
        val context = requireActivity()
        val builder = UnlockDialogBuilder(context)
        // Clears the reference when the dialog changes state, so a later hide request does not
        // dismiss a stale dialog.
        builder.changeEvent.add(asListener({
            currentDialog = null
        }))

        // The request is assumed to also be a LandscapeIdItem; any other DialogRequest throws
        // here.
        val id = (request as LandscapeIdItem).landscapeId
        val dialog = builder.buildForLandscape(id)
        dialog.show()
        currentDialog = dialog
    }

    // Translates platform result codes into the codes the view model expects
    private fun mapResultCode(resultCode: Int): Int {
        return when (resultCode) {
            // Cancel becomes 11 and OK becomes 10; any other code passes through unchanged.
            Activity.RESULT_CANCELED -> 11
            Activity.RESULT_OK -> 10
            else -> resultCode
        }
    }

    private fun createRowsAdapter(): b_2 {
        return b_2(presenterSelector)
    }

    private fun refreshCategories() {
        val categories = viewModel.categoriesEvent.q() as List<CategoryViewItem>? ?: return
        populateCategories(categories)
    }

    private fun populateCategories(categories: List<CategoryViewItem>) {
        log("populateItems: categories=${categories.size}")
        // A fresh adapter replaces the old one on every refresh, so rows are rebuilt rather than
        // updated in place.
        V(createRowsAdapter())
        val rowAdapter = checkNotNull(J()) as b_2
        for (category in categories) {
            val presenter = LandscapeCardPresenter(actionListener)
            val cardAdapter = b_2(presenter)
            for ((i, landscape) in category.items.withIndex()) {
                // The position is the index inside its own category, so it restarts at 0 for each
                // row.
                val item = LandscapeCardItem(i, category, landscape)
                cardAdapter.p(item)
            }
            rowAdapter.p(ListRow(z_2(Localizer.translate(category.title)), cardAdapter))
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
            // Returning false leaves long presses unhandled.
            return false
        }

        /**
         * Selecting a card triggers the delete flow in the view model.
         */
        override fun onSelect(item: LandscapeViewItem) {
            viewModel.onLandscapeDeleteClick(item)
        }

        override fun onImageReady(index: Int, item: LandscapeViewItem, thumbnail: ImageView) {
            thumbnailLoader.loadInto(index, item, thumbnail)
        }
    }

    private class CategoryPresenterSelector : w0_2() {
        override fun a(o: Any): v0_2 {
            // Every row, whatever its type, gets a new CategoryPresenter.
            return CategoryPresenter()
        }
    }
}
