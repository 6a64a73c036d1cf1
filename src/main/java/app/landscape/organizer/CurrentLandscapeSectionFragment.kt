/*
 * Shows the organizer's current landscape as a card with a square thumbnail icon, a set of action
 * buttons and an overflow menu. The fragment gets LandscapeOrganizerViewModel from its parent
 * fragment, subscribes to currentLandscape and rebinds on every non-null state. bind first resets
 * the card, so nothing from the previous state remains, then loads the thumbnail through a lazily
 * built loader and, when actions are ready, adds them. Actions marked showAsAction become image
 * buttons and the rest are listed in a single-choice dialog opened from the menu view. Card clicks
 * and chosen actions go to the listener set by the host, which is dropped in onDestroyView
 * together with the subscription.
 */
package app.landscape.organizer

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.R
import app.base.BaseFragment
import app.prompt.Log2
import app.landscape.organizer2.LandscapeUiViewModelFactory
import app.core.Logger
import landscape.cover.CoverSizeCalculator
import rs.lib.mp.pixi.ThumbnailSize
import app.landscape.thumbnail.ImageViewThumbnailLoader
import app.landscape.thumbnail.LandscapeThumbnailLoader
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import ui.ViewUtils
import app.compat.DisplayUtil
import app.compat.DrawableUtils
import app.organizer.ActionStateItem
import app.organizer.CurrentLandscapeState
import app.organizer.LandscapeOrganizerViewModel
import kotlin.math.roundToInt

class CurrentLandscapeSectionFragment: BaseFragment() {

    init {
        logTag = "LandscapeOrganizer::CurrentLandscapeSectionFragment"
    }

    private lateinit var viewModel: LandscapeOrganizerViewModel
    private var listener: LandscapeActionListener? = null

    /**
     * Built on the first bind, because requireView needs a view, and kept for the life of the
     * fragment. Thumbnails are square at the cover width and have only their left corners rounded.
     */
    private val landscapeView by lazy {
        val thumbnailLoader = ImageViewThumbnailLoader(requireView().context)
        val size = CoverSizeCalculator.getCoverWidth(requireView().context)
        thumbnailLoader.setThumbnailSize(ThumbnailSize(size.toFloat(), size.toFloat()))
        thumbnailLoader.setTransformEnabled(true)
        thumbnailLoader.setTransformation(RoundedCornersTransformation(resources.getDimensionPixelSize(R.dimen.thumbnail_corner_radius), 0, RoundedCornersTransformation.CornerType.LEFT))
        thumbnailLoader.placeholderRes = R.drawable.thumbnail_placeholder

        // Reload the icon when the thumbnail of the current landscape is ready
        thumbnailLoader.onThumbReady.addFunction { event: LandscapeThumbnailLoader.ThumbReadyEvent? ->
            // Loads finish asynchronously, so a callback for a landscape that is no longer current
            // must not overwrite the icon, and one that ends after the view has gone (the
            // organizer closed) has no icon to load into.
            if (event == null || view == null) return@addFunction
            // state is assigned in bind before loadInto is called, so it is set by the time a
            // callback can arrive.
            if (event.viewItem == state.item) {
                thumbnailLoader.loadInto(0, event.viewItem, iconImageView)
            }
        }
        thumbnailLoader
    }
    /**
     * Each getter looks the view up again on every access and throws if the fragment has no view
     * at that moment.
     */
    private val iconImageView: ImageView get() = requireView().findViewById(R.id.icon)
    private val cardView: View get() = requireView().findViewById(R.id.card)
    private val buttonContainer: ViewGroup get() = requireView().findViewById(R.id.buttons)
    private val menuView: View get() = requireView().findViewById(R.id.menu)

    /**
     * Holds the last bound state; the thumbnail callback compares against it.
     */
    private lateinit var state: CurrentLandscapeState

    private val rootView: View get() = requireView()

    override fun onCreateContentView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_landscape_section, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Using the parent fragment as owner returns the instance stored in that parent, so this
        // section shares it with anything else that asks the same parent.
        viewModel = ViewModelProvider(
            requireParentFragment(), LandscapeUiViewModelFactory.instance
        ).get(LandscapeOrganizerViewModel::class.java)
        viewModel.currentLandscape.addFunction(::onCurrentLandscapeUpdated)

        bind(viewModel.currentLandscape.value)
    }

    /**
     * A null state is ignored, so the card keeps showing the last bound state.
     */
    private fun onCurrentLandscapeUpdated(state: CurrentLandscapeState?) {
        if (state != null) {
            bind(state)
        }
    }

    private lateinit var placeholderDrawable: Drawable

    /**
     * The same views are reused for every state, so each call clears the card click, hides the
     * buttons and the menu, and removes the menu click before adding back only what the new state
     * needs. With no item, the card keeps the placeholder and is not clickable.
     */
    fun bind(state: CurrentLandscapeState) {
        this.state = state
        var height = rootView.resources.getDimensionPixelSize(R.dimen.icon_size)
        // measure(0, 0) is an UNSPECIFIED measure spec, so the card reports its natural height and
        // the icon becomes a square of that side. On KitKat and earlier the icon_size dimension is
        // used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            cardView.measure(0, 0)
            height = cardView.measuredHeight
        }
        val layoutParams = iconImageView.layoutParams
        layoutParams.width = height
        layoutParams.height = height
        iconImageView.layoutParams = layoutParams
        // The placeholder is shown until the thumbnail loader replaces it.
        iconImageView.setImageDrawable(createPlaceholderDrawable(height))

        cardView.setOnClickListener(null)
        if (state.item != null) {
            cardView.setOnClickListener { listener?.onCardClick() }
        }

        ViewUtils.updateVisibility(buttonContainer, false)
        ViewUtils.setVisible(menuView, false)
        menuView.setOnClickListener(null)

        val landscape = state.item
        if (landscape == null) {
            Log2.log(logTag, "bind: not set!")
            return
        }
        Log2.log(logTag, "bind: cat=${landscape.category}, stub=${landscape.isStub}, landscape=${landscape.landscapeId}")
        landscapeView.loadInto(0, landscape, iconImageView)
        // The buttons and menu stay hidden from the reset above unless actions have started and at
        // least one exists.
        if (state.actions.started && state.actions.actions.hasActions()) {
            updateActions(state)
        }
    }

    /**
     * The drawable is built once and cached, so the size passed on later calls does not change it.
     */
    private fun createPlaceholderDrawable(size: Int): Drawable {
        if (!::placeholderDrawable.isInitialized) {
            val drawable = ContextCompat.getDrawable(rootView.context, R.drawable.placeholder) as BitmapDrawable
            val bitmap = drawable.bitmap
            // scale bitmap and crop it to fit the card
            val scale = maxOf(size.toFloat() / bitmap.width, size.toFloat() / bitmap.height)
            val scaledBitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).roundToInt(),
                (bitmap.height * scale).roundToInt(),
                true
            )
            // The scaled bitmap covers size in both dimensions, so the longer side is cropped
            // around its centre.
            val thumbnail = if (scaledBitmap.width > size) {
                Bitmap.createBitmap(scaledBitmap, (scaledBitmap.width - size) / 2, 0, size, size)
            } else {
                Bitmap.createBitmap(scaledBitmap, 0, (scaledBitmap.height - size) / 2, size, size)
            }
            // createBitmap can return its source unchanged, and recycling it then would free the
            // bitmap the drawable uses.
            if (thumbnail !== scaledBitmap) {
                scaledBitmap.recycle()
            }
            placeholderDrawable = BitmapDrawable(resources, thumbnail)
        }
        return placeholderDrawable
    }

    fun setListener(listener: LandscapeActionListener?) {
        this.listener = listener
    }

    /**
     * Example: with four actions, two of them showAsAction, two buttons are added. childCount 2 is
     * below 4, so the menu is shown and lists the other two.
     */
    private fun updateActions(state: CurrentLandscapeState) {
        Logger.log(logTag, "updateActions: state=${state.actions}")
        buttonContainer.removeAllViews()
        val actions = state.actions.actions.getActions()
        val buttonActions = actions.filter { it.showAsAction }
        bindActionItems(buttonActions)

        ViewUtils.updateVisibility(buttonContainer, buttonContainer.childCount > 0)
        // We should hide menu if all actions are shown as buttons
        ViewUtils.setVisible(menuView, buttonContainer.childCount < actions.size)
        if (buttonContainer.childCount < actions.size) {
            // The menu lists the actions that are not shown as buttons.
            showMenuButton(actions.filterNot { it.showAsAction })
        }
    }


    /**
     * rootView is passed only to supply layout params, since attachToRoot is false. The id of each
     * button is the action id, which is also what a click reports.
     */
    private fun bindActionItems(buttonActions: List<ActionStateItem>) {
        for (item in buttonActions) {
            val button = ViewUtils.inflater(rootView).inflate(R.layout.landscape_action, rootView as ViewGroup, false) as ImageView
            button.id = item.id
            button.isClickable = true
            button.setOnClickListener { view -> onActionClicked(item, view) }
            // The first button keeps its inflated params and is added when the container has fewer
            // than three children. Each later button gets a copy of the root's params with a 48dp
            // square size and a left margin, and is then added.
            val canAdd = if (buttonContainer.childCount > 0) {
                val layoutParams = ViewGroup.MarginLayoutParams(rootView.layoutParams)
                layoutParams.leftMargin = rootView.resources.getDimensionPixelSize(R.dimen.action_margin)
                layoutParams.width = DisplayUtil.dpToPx(rootView.context, 48)
                layoutParams.height = DisplayUtil.dpToPx(rootView.context, 48)
                button.layoutParams = layoutParams
                true
            } else {
                buttonContainer.childCount < 3

            }

            if (!canAdd) continue

            // getActionLabelRes throws for an id it does not map, which stops binding the
            // remaining buttons.
            button.setImageDrawable(ContextCompat.getDrawable(rootView.context, getActionLabelRes(item.id)))
            buttonContainer.addView(button)
        }
    }

    private fun onActionClicked(item: ActionStateItem, view: View) {
        listener?.onAction(item.id)
    }

    /**
     * The click listener captures this list, so the dialog shows the actions from the state bound
     * last.
     */
    private fun showMenuButton(listedItems: List<ActionStateItem>) {
        ViewUtils.setVisible(menuView, listedItems.isNotEmpty())
        menuView.setOnClickListener { view -> onMenuClicked(this, listedItems, view) }
    }

    private fun onMenuClicked(fragment: CurrentLandscapeSectionFragment, items: List<ActionStateItem>, view: View) {
        fragment.showChoiceDialog(items)
    }


    /**
     * The same mapping supplies the button icons and the tinted dialog icons. Any other id throws
     * IllegalArgumentException.
     */
    private fun getActionLabelRes(action: Int): Int {
        return when (action) {
            1 -> R.drawable.ic_action_1
            2 -> R.drawable.ic_action_2
            16 -> R.drawable.ic_action_16
            256 -> R.drawable.ic_action_256
            4096 -> R.drawable.ic_action_4096
            65536 -> R.drawable.ic_action_65536
            1048576 -> R.drawable.ic_action_1048576
            268435456 -> R.drawable.ic_action_268435456
            else -> throw IllegalArgumentException("Unknown action id")
        }
    }

    /**
     * The adapter reuses convertView rows and fills each one with a tinted icon and the action
     * title. A checked item of -1 means no row is preselected, and picking a row dismisses the
     * dialog before the id is forwarded.
     */
    private fun showChoiceDialog(items: List<ActionStateItem>) {
        val builder = AlertDialog.Builder(rootView.context)
        val listAdapter: BaseAdapter = object : BaseAdapter() {
            override fun getCount(): Int {
                return items.size
            }

            override fun getItem(position: Int): Any {
                return items[position]
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val result = checkNotNull(
                    convertView
                        ?: ViewUtils.inflater(rootView).inflate(R.layout.landscape_choice, parent, false)
                )
                val item = getItem(position) as ActionStateItem
                val icon = result.findViewById<ImageView>(R.id.icon)
                icon.setImageDrawable(
                    DrawableUtils.createTintedIcon(
                        parent.context,
                        getActionLabelRes(item.id),
                        ContextCompat.getColor(parent.context, R.color.action_icon_tint)
                    )
                )
                val title = result.findViewById<TextView>(R.id.title)
                title.text = item.title
                return result
            }
        }
        builder.setSingleChoiceItems(listAdapter, -1) { d, which ->
            d.dismiss()
            listener?.onAction(items[which].id)
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Unsubscribing here stops updates from reaching bind, which needs a view, once the view is
     * gone.
     */
    override fun onDestroyView() {
        viewModel.currentLandscape.removeFunction(::onCurrentLandscapeUpdated)
        listener = null
        super.onDestroyView()
    }

}
