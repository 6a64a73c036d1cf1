/*
 * Shows one category's landscapes as a grid driven by LandscapeCategoryItemsViewModel. The view
 * model pushes progress, the item list, per-row state changes, action-mode state, navigation
 * requests and confirmation dialogs through listeners that onCreateContentView attaches. User
 * input flows back to the view model from the adapter callbacks and the action-mode menu, and
 * activity results are handed back to it as well. Thumbnails load through an
 * ImageViewThumbnailLoader, which reports finished thumbnails by row position so only those rows
 * are rebound. onCreate must create actionModeController before onCreateContentView sets its
 * listener, and onViewCreated relies on viewModel already being assigned there.
 */
package category

import app.control.ActionModeController
import app.control.ActionModeListener
import ui.BackClickListener
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import common.DialogRequest
import common.IntentData
import app.compat.bundleToMap
import app.compat.toBundle
import app.control.LandscapeItemViewHolder
import app.control.ThumbnailListener
import app.core.Logger
import landscape.cover.CoverSizeCalculator
import app.check.Assertions
import landscape.LandscapeCategoryItemsViewModel
import app.debug2.Localizer
import app.media.ThumbnailRemover
import app.organizer.LandscapeListItem
import app.organizer.LandscapeViewItem
import resultcode.ResultCodes
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.asListener
import rs.lib.mp.pixi.Point
import app.services.AppServices
import settings.AppSettings
import stream.createShareBundle
import stream.createShareIntent
import app.landscape.thumbnail.ImageViewThumbnailLoader
import app.landscape.thumbnail.LandscapeThumbnailLoader
import app.util.Bundle2
import ui.ViewUtils
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class LandscapeCategoryItemsFragment : BaseFragment() {
    init {
        logTag = "LandscapeOrganizer::LandscapeCategoryItemsFragment"
    }
    private lateinit var progress: ProgressBar
    private lateinit var actionModeController: ActionModeController
    private lateinit var list: RecyclerView
    private lateinit var viewModel: LandscapeCategoryItemsViewModel
    /**
     * Computed on first use, so it needs an attached context. The same value sizes the loader's
     * square thumbnails and each row's thumbnail section, which keeps the two in step.
     */
    private val thumbnailSize: Int by lazy {
        CoverSizeCalculator.getCoverWidth(requireContext())
    }
    /**
     * Created in onCreateContentView and disposed in onReadyDestroy.
     */
    private lateinit var thumbnailLoader: ImageViewThumbnailLoader

    /**
     * Reports back press as handled exactly while the view model is busy.
     */
    override fun handlesBackPress(): Boolean {
        return viewModel.isBusy()
    }

    /**
     * Each call creates a new adapter and a new view model subscription set, and onDestroyView
     * disposes the view model.
     */
    override fun onCreateContentView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, savedState: Bundle?): View? {
        val rootView = layoutInflater.inflate(R.layout.landscape_category_items_fragment, viewGroup, false)
        // The cast fails if the host is not an AppCompatActivity, and checkNotNull throws if the
        // fragment is detached.
        val activity = checkNotNull(activity as AppCompatActivity?)
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackClickListener(activity))
        val actionBar = activity.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        setActivityTitle(Localizer.translate("Landscapes"))
        progress = rootView.findViewById(R.id.progress)
        list = rootView.findViewById(R.id.list)
        // With a zero change duration, the many single-row notifyItemChanged calls from thumbnails
        // and state updates redraw in place without a change animation.
        list.itemAnimator?.changeDuration = 0L
        list.visibility = View.VISIBLE
        // This starts as an empty placeholder until the view model publishes items; updateItems
        // casts the adapter back to ItemAdapter, so it must stay that type.
        list.adapter = ItemAdapter(emptyList())
        val columnCount = CoverSizeCalculator.getColumnCount(activity)
        list.layoutManager = GridLayoutManager(getActivity(), columnCount, RecyclerView.VERTICAL, false)
        viewModel = ViewModelProviders.of(this).get(LandscapeCategoryItemsViewModel::class.java)
        viewModel.progressVisible.add(object : EventListener<Boolean> {
            override fun onEvent(value: Boolean) {
                val visible = checkNotNull(value)
                ViewUtils.setVisible(progress, visible)
            }
        })
        viewModel.items.add(object : EventListener<List<LandscapeViewItem>> {
            override fun onEvent(value: List<LandscapeViewItem>) {
                updateItems(checkNotNull(value))
            }
        })
        viewModel.itemStateChanged.add(asListener { event -> onItemStateChange(event) })
        viewModel.actionModelChanged.add(asListener { event -> actionModeController.update(checkNotNull(event)) })
        viewModel.navigationRequests.add(asListener { event -> navigate(checkNotNull(event)) })
        // Dialog requests are observed rather than added like the other events; every request
        // passed on goes to showConfirmDialog.
        viewModel.dialogRequests.observe { event -> showConfirmDialog(event) }
        // Action-menu clicks and closing the action mode are forwarded to the view model, which
        // decides what they mean.
        actionModeController.setListener(object : ActionModeListener {
            override fun onMenuItemClick(itemId: Int) {
                viewModel.onActionMenuItemClick(itemId)
            }

            override fun onClose() {
                viewModel.onActionModeClose()
            }
        })
        thumbnailLoader = ImageViewThumbnailLoader(requireActivity())
        thumbnailLoader.setThumbnailSize(Point(thumbnailSize.toFloat(), thumbnailSize.toFloat()))

        // thumbIndex is the position given to loadInto in loadThumbnail, so it maps straight to
        // the adapter row to rebind.
        thumbnailLoader.onThumbReady.subscribe(asListener<LandscapeThumbnailLoader.ThumbReadyEvent> { event ->
            val index = checkNotNull(event).thumbIndex
            list.adapter?.notifyItemChanged(index)
        })
        return rootView
    }

    /**
     * Only the Yes button leads anywhere: it asks the view model to delete. No and cancel close
     * the dialog with no further effect.
     */
    private fun showConfirmDialog(request: DialogRequest?) {
        // A null request or one that is not visible opens no dialog.
        if (request == null) return
        if (!request.visible) return
        val builder = AlertDialog.Builder(getActivity())
        val message = request.message
        builder.setMessage(message)
        val msgYes = Localizer.translate("Yes")
        builder.setPositiveButton(msgYes, { dialog, which -> onPositiveClick(dialog, which) })
        val msgNo = Localizer.translate("No")
        builder.setNegativeButton(msgNo, { dialog, which -> onNegativeClick(dialog, which) })
        val dialog = builder.create()
        dialog.setOnCancelListener({ dialog -> onCancel(dialog) })
        dialog.show()
    }

    private fun onPositiveClick(dialog: DialogInterface?, which: Int) {
        viewModel.onDeleteConfirmed()
    }

    private fun onNegativeClick(dialog: DialogInterface?, which: Int) {
    }

    private fun onCancel(dialog: DialogInterface?) {
    }

    /**
     * data.code is used as the adapter position. loading is checked first, so an item with both
     * flags set is only rebound. An item with neither flag changes nothing.
     */
    private fun onItemStateChange(data: LandscapeListItem?) {
        checkNotNull(data)
        Logger.debug("LandscapeOrganizer::LandscapeCategoryItemsFragment", "onItemStateChange: ${data.code}, updated=${data.loading}, removed=${data.done}")
        if (data.loading) {
            list.adapter?.notifyItemChanged(data.code)
        } else if (data.done) {
            // For removals, the item's thumbnail is deleted before the row is removed from the adapter.
            ThumbnailRemover.deleteItemThumbnail(data.value)
            list.adapter?.notifyItemRemoved(data.code)
        }
    }

    /**
     * The whole list is replaced, so every row is rebound. The title is refreshed too, because the
     * view model's title may depend on the loaded items.
     */
    private fun updateItems(items: List<LandscapeViewItem>) {
        setActivityTitle(viewModel.getTitle())
        val adapter = list.adapter as ItemAdapter
        adapter.items = items
        adapter.notifyDataSetChanged()
        // Replays the RecyclerView's layout animation for the new set of rows.
        list.scheduleLayoutAnimation()
    }

    /**
     * request.code doubles as the activity request code, so onActivityResult hands the same code
     * back to the view model. For example, a card opened with code 1 returns with requestCode 1.
     */
    private fun navigate(request: IntentData) {
        when (request.code) {
            // open the landscape card
            1 -> {
                // On tablets the card opens as a dialog-styled activity; on other devices it opens
                // as a full activity. In both cases the extras come from the request's bundle map.
                val intent: Intent = if (AppSettings.DeviceType.isTablet) Intent(getActivity(), LandscapeCardDialogActivity::class.java) else Intent(getActivity(), LandscapeCardActivity::class.java)
                intent.putExtras(toBundle(checkNotNull(request.bundle).getMap()))
                startActivityForResult(intent, request.code)
            }

            // share the landscape
            2 -> {
                val bundle = checkNotNull(request.bundle)
                val landscapeId: String = bundle.getStringOr("landscapeId", "")
                // Throws if the collection has no info for the id, so sharing needs a known
                // landscape.
                val landscapeInfo = checkNotNull(LandscapeInfoCollection.get(landscapeId))
                var context = requireContext()
                var authority = AppServices.fileProviderAuthority
                var shareBundle = createShareBundle(context, landscapeInfo, authority)
                var shareIntent = createShareIntent(shareBundle)
                var requestCode = request.code
                startActivityForResult(shareIntent, requestCode)
            }

            else ->
                Assertions.report(Exception("Unknown request code"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The raw result code is converted to a ResultCodes value before the view model sees it;
        // super is not called.
        viewModel.onActivityResult(requestCode, ResultCodes.fromActivityResult(resultCode), data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionModeController = ActionModeController(requireActivity() as AppCompatActivity)
    }

    override fun onDestroyView() {
        viewModel.dispose()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if the fragment was created without arguments. The arguments are
        // copied into a map and wrapped for the view model.
        val args = requireArguments().bundleToMap()
        viewModel.setArgs(Bundle2(args))
    }

    /**
     * Disposes the action-mode controller and the thumbnail loader once the fragment is ready to
     * be destroyed, after the view model was disposed with the view.
     */
    override fun onReadyDestroy() {
        actionModeController.dispose()
        thumbnailLoader.dispose(false)
        super.onReadyDestroy()
    }

    /**
     * Declared inner so rows can reach viewModel and thumbnailLoader; items is swapped wholesale
     * by updateItems.
     */
    private inner class ItemAdapter(items: List<LandscapeViewItem>) : RecyclerView.Adapter<LandscapeItemViewHolder>() {
        var items: List<LandscapeViewItem> = items
        /**
         * A single lazily built listener is shared by every view holder. It forwards gestures to
         * the view model and passes the row position to the loader so ready events can name the
         * row.
         */
        private val callbacks: ThumbnailListener by lazy { object : ThumbnailListener {
            override fun onTap(position: Int, item: LandscapeViewItem) {
                viewModel.onItemTap(position, item)
            }

            override fun onLongPress(position: Int, item: LandscapeViewItem) : Boolean {
                return viewModel.onItemLongPress(position, item)
            }

            override fun onSelect(item: LandscapeViewItem) {
                viewModel.onItemSelect(item)
            }

            override fun loadThumbnail(position: Int, item: LandscapeViewItem, thumbnailView: ImageView)  {
                thumbnailLoader.loadInto(position, item, thumbnailView)
            }
        } }

        override fun getItemCount(): Int {
            return this.items.size
        }

        override fun onBindViewHolder(holder: LandscapeItemViewHolder, position: Int) {
            // Each row is bound with the view model's current category along with its own item.
            holder.bind(position, viewModel.category, this.items.get(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandscapeItemViewHolder {
            val layoutInflater = parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val descriptor: View = layoutInflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false)
            val section = descriptor.findViewById<View>(R.id.thumbnail_section)
            val lp = section.getLayoutParams()
            // The thumbnail section is forced to a square of thumbnailSize, matching the size
            // given to the loader.
            lp.width = thumbnailSize
            lp.height = thumbnailSize
            return LandscapeItemViewHolder(descriptor, callbacks)
        }
    }
}
