/*
 * Shows one landscape card as a single vertical list built from a ConcatAdapter with four parts in
 * fixed order: header, comments, footer and placeholders. The header holds the cover or thumbnail,
 * toolbar, property switches and buttons, and it is bound only when the header adapter inflates
 * it, which sets headerView. Most header helpers read headerView, so they return early or throw
 * until that happens. LandscapeCardViewModel, CoverViewModel, CommentsViewModel and
 * SignInViewModel push state through callbacks and listeners that are wired in onCreate and
 * onViewCreated. Sharing is deferred through sharePending until the cover and the manifest are
 * loaded.
 */
package app.landscape.card

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.RewardedVideoController
import app.base.BaseFragment
import app.card.view.CoverFragment
import app.card.view.CoverHeaderAdapter
import app.card.view.FooterAdapter
import app.card.view.CoverHeaderHolder.HeaderViewCallback
import app.card.view.LandscapeCoverShareController
import app.card.view.PlaceholderAdapter
import app.card.view.RetryListener
import app.card.view.ServerInfoFragment
import app.comments.AddCommentFragment
import app.comments.CommentsAdapter
import app.comments.CommentsFragment
import app.comments.ReplyFragment
import app.compat.DrawableUtils
import app.compat.ToastUtils
import app.compat.bundleToMap
import app.compat.toBundle
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.debug2.Localizer
import settings.AppSettings.DeviceType
import app.dialog.ChoiceDialogs
import app.dialog2.ChoiceListAdapter
import app.dialog2.LandscapeChoiceDialog
import app.dialog3.TextInputDialog
import app.fragment.FragmentUtils
import app.landscape.CoverViewModel
import app.landscape.LandscapeCardViewModel
import app.landscape.cover.CoverMenu
import landscape.cover.CoverSizeCalculator
import app.landscape.share.LandscapeIntents
import app.landscape.thumbnail.BitmapThumbnailLoader
import app.main.OverflowMenuAdapter
import app.main.ShareIntents
import app.main.SurpriseDialog
import app.main.SurpriseMenuItem
import ui.BackClickListener
import app.organizer.ActionModeState
import app.organizer.LandscapeViewItem
import app.organizer.PropertyState
import app.prompt.SystemContext
import app.comments.CommentNode
import purchase.FullVersionLauncher
import app.util.Bundle2
import ui.ViewUtils
import com.google.android.material.button.MaterialButton
import common.ActivityResultData
import common.DialogRequest
import common.ErrorMessage
import common.IntentData
import common.Options2
import common.Status
import common.SwitchOption
import comments2.Comment
import comments2.CommentsViewModel
import comments2.SignInViewModel
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.asListener
import rs.lib.mp.pixi.Point
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.android.view.BottomPaddingDecoration
import yo.lib.android.view.ProgressView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.view.PropertyView
import yo.lib.view.YoSwitch

class LandscapeCardFragment : BaseFragment() {

	/**
	 * Opaque black in ARGB, put on the status bar while the portrait layout is shown.
	 */
	private val defaultStatusBarColor = 0xff000000.toInt()

	/**
	 * -1 until onCreate stores the real orientation, so onConfigurationChanged can tell whether
	 * the orientation actually changed.
	 */
	private var lastOrientation = -1

	private lateinit var coverViewModel: CoverViewModel
	private lateinit var commentsViewModel: CommentsViewModel
	private lateinit var signInViewModel: SignInViewModel
	/**
	 * Status bar color saved by bindToolbar before it switches to black in portrait;
	 * onHiddenChanged puts it back when the fragment is hidden.
	 */
	private var savedStatusBarColor = 0
	/**
	 * Set in onHeaderViewBound and cleared in onDestroyView or on an orientation change. While it
	 * is null, the header getters return null or fail their checkNotNull.
	 */
	private var headerView: View? = null
	/**
	 * Only used in the landscape layout; the previous loader is disposed before each new thumbnail
	 * load and again in onDestroyView.
	 */
	private var thumbnailLoader: BitmapThumbnailLoader? = null
	private lateinit var rootView: ViewGroup
	private lateinit var viewModel: LandscapeCardViewModel
	private lateinit var bindingProperty: PropertyView
	private lateinit var toolbar: Toolbar
	/**
	 * True while a share waits for the cover or the manifest to load; onShareClick ignores further
	 * clicks while it is set.
	 */
	private var sharePending = false
	private var dialog: AlertDialog? = null
	private lateinit var shareController: LandscapeCoverShareController
	/**
	 * The location choice dialog currently shown, if any; showLocationDialog updates this one
	 * instead of opening a second.
	 */
	private var optionsDialog: androidx.appcompat.app.AlertDialog? = null
	private var rewardedVideoController: RewardedVideoController? = null
	/**
	 * Computed once on first use and needs an attached context. It is 1.5 times the cover width,
	 * for example a 400 px cover gives 600 px, and it is used for both sides of the square
	 * thumbnail.
	 */
	private val thumbnailSize: Int by lazy {
		val size = CoverSizeCalculator.getCoverWidth(requireContext())
		(size * 1.5f).toInt()
	}

	init {
		logTag = "LandscapeOrganizer::LandscapeCardFragment"
	}

	/**
	 * Any comments event, including a null or empty list, removes the placeholder rows that were
	 * added so the list could scroll to the comments early.
	 */
	private val commentsListener: (List<Comment>?) -> Unit = { _ ->
		getPlaceholderAdapter().setCount(0)
	}

	/**
	 * A signed-in value of true shows Logout and hides Login; false does the opposite.
	 */
	private val buttonsVisibleObserver = Observer<Boolean> { visible ->
		ViewUtils.setVisible(getLogoutButton(), visible)
		ViewUtils.setVisible(getLoginButton(), !visible)
	}

	/**
	 * A null loading value fails checkNotNull; true shows the non-cancelable wait overlay and
	 * false hides it.
	 */
	private val commentsLoadingListener: (Boolean?) -> Unit = { loading ->
		if (checkNotNull(loading)) {
			showPleaseWait()
		} else {
			hideProgress()
		}
	}

	/**
	 * Registered only in attachCoverFragment, so cover progress reaches onCoverLoading only in the
	 * portrait layout.
	 */
	private val coverLoadingListener = asListener { flag: Boolean -> onCoverLoading(flag) }

	private val coverLoadedListener = asListener { flag: Boolean -> onCoverLoadingFinished(flag) }

	/**
	 * Runs on every new card value. Once the header exists, portrait passes the item to the cover
	 * view model and landscape reloads the thumbnail. bindProperties runs either way and returns
	 * on its own if the header is missing.
	 */
	private val cardListener = asListener { value: LandscapeViewItem? ->
		val q = checkNotNull(value)

		if (headerView != null) {
			if (isPortraitLayout()) coverViewModel.setLandscapeItem(q) else showThumbnail()
		}
		bindProperties(q)
	}

	private val propertyListener = object : EventListener<PropertyState> {
		override fun onEvent(value: PropertyState) {
			updateBindingProperty(value)
		}
	}

	private val dialogRequestListener = object : EventListener<DialogRequest> {
		override fun onEvent(value: DialogRequest) {
			showLocationDialog(value)
		}
	}

	/**
	 * The adapters sit at the indices they were added in onCreateContentView: 0 header, 1
	 * comments, 2 footer, 3 placeholder. The typed getters below cast by index, so changing that
	 * order breaks them.
	 */
	private fun getRecyclerViewAdapter(): ConcatAdapter {
		return checkNotNull(getRecyclerView().adapter) as ConcatAdapter
	}

	private fun showError(message: String? = null) {
		val message1 = message ?: Localizer.translate("Error")
		Toast.makeText(getActivity(), message1, Toast.LENGTH_SHORT).show()
	}

	/**
	 * Applies bold on every call above KITKAT; returns null before the header is bound or when the
	 * layout has no author view.
	 */
	@SuppressLint("ObsoleteSdkInt")
	private fun getAuthorView(): TextView? {
		val headerView = this.headerView ?: return null
		val view = headerView.findViewById<TextView>(R.id.author) ?: return null
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			view.setTypeface(Typeface.DEFAULT_BOLD)
		}
		return view
	}

	/**
	 * Child fragments are found by tag. onViewCreated adds them on a fresh start and the fragment
	 * manager restores them after recreation, so the cast throws if this is called before either
	 * has happened.
	 */
	private fun getCommentEditFragment(): AddCommentFragment {
		return childFragmentManager.findFragmentByTag("CommentEditFragment") as AddCommentFragment
	}

	/**
	 * The overlay cannot be dismissed by the user; only hideProgress or another visibility change
	 * hides it.
	 */
	private fun showPleaseWait() {
		val message = Localizer.translate("Please wait...")
		getProgressView().setText(message)
		getProgressView().setCancelable(false)
		ViewUtils.setVisible(getProgressView(), true)
	}

	private fun getCommentEditContainer(): View {
		return checkNotNull(headerView?.findViewById<View>(R.id.new_comment_edit_container))
	}

	/**
	 * Each manifest child becomes a menu item whose id is its index, so the selected index maps
	 * straight back to children[i]. Returns with no dialog when the card, its info, the manifest
	 * or the surprise UI is missing.
	 */
	private fun showSurpriseMenu() {
		val items = ArrayList<SurpriseMenuItem>()
		val ui = viewModel.card.getValue()?.landscapeInfo?.manifest?.surpriseMenuUi ?: return
		val children = ui.children
		for ((i, child) in children.withIndex()) {
			val item = SurpriseMenuItem(i, -1, Localizer.translate(child.label))
			item.emoji = child.emoji
			items.add(item)
		}
		val activity = requireActivity()
		// The chosen surprise closes the card with code 14 and the surprise id, which the organizer
		// hands on to play.
		SurpriseDialog.showSurpriseDialog(activity, OverflowMenuAdapter(activity, items)) { i: Int ->
			val b = Bundle()
			b.putString("extra_surprise_id", children[i].id)
			finishWithCode(14, b, null)
		}.show()
	}

	private fun getCommentHex(): String? {
		return arguments?.getString("commentHex")
	}

	private fun showUnlockScreen() {
		Logger.log("LandscapeOrganizer::LandscapeCardFragment", "showUnlockScreen")
		if (DeviceType.isTv()) {
			FullVersionLauncher.open(requireActivity(), 1)
		} else {
			FullVersionLauncher.open(requireActivity(), 1)
		}
	}

	private fun getCommentsAdapter(): CommentsAdapter {
		return getRecyclerViewAdapter().adapters[1] as CommentsAdapter
	}

	/**
	 * Clears the pending flag first and re-installs all three controller callbacks on every call,
	 * so progress follows the controller and the finished intent starts with request code 11. If
	 * the card is gone it returns without sharing.
	 */
	private fun startShare() {
		Logger.log("LandscapeOrganizer::LandscapeCardFragment", "startShare")
		sharePending = false

		shareController.onError = { message -> showError(message) }
		shareController.onLoadingChanged = { visible: Boolean -> ViewUtils.setVisible(getProgressView(), visible) }
		shareController.onIntentReady = { intent: Intent -> startActivityForResult(intent, 11) }

		val item = viewModel.card.getValue() ?: return

		shareController.share(item)
	}

	private fun getCommentsFragment(): CommentsFragment {
		return childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment
	}

	/**
	 * Handles four cases. An open dialog with a hidden request is dismissed and forgotten. An open
	 * dialog with a visible request only moves its selection. No dialog and a hidden request does
	 * nothing. Only a visible request with no open dialog builds a new dialog.
	 */
	private fun showLocationDialog(f: DialogRequest) {
		if (optionsDialog != null && !f.visible) {
			optionsDialog!!.dismiss()
			optionsDialog = null
			return
		}
		if (optionsDialog != null && f.visible) {
			(optionsDialog!!.listView.adapter as ChoiceListAdapter).selectItem(f.selectedIndex)
			return
		}
		if (!f.visible) return
		val dialog = LandscapeChoiceDialog()
		dialog.title = Localizer.translate("Where to show the landscape?")
		dialog.showOkButton = f.showOkButton
		dialog.selectedIndex = f.selectedIndex
		// Options must be present when a new dialog is built; titles keep the order of the
		// options, so a choice index matches the option index.
		val items = checkNotNull(f.options)
		val titles = ArrayList<CharSequence>(items.size)
		for (item in items) {
			titles.add(item.title)
		}
		dialog.items = titles.toTypedArray()
		dialog.okSignal.subscribe(asListener<Any?> { viewModel.bindingProperties.onOk() })
		// Cancel clears optionsDialog so the next visible request builds a fresh dialog.
		dialog.cancelSignal.subscribe(asListener<Any?> {
			optionsDialog = null
			viewModel.bindingProperties.onCancel()
		})
		dialog.choiceSignal.add(asListener { index: Int ->
			val controller = viewModel.bindingProperties
			controller.onItemSelected(index)
		})
		val optionsDialog = dialog.createDialog(requireActivity())
		optionsDialog.show()
		this.optionsDialog = optionsDialog
	}

	private fun getFooterAdapter(): FooterAdapter {
		return getRecyclerViewAdapter().adapters[2] as FooterAdapter
	}

	private fun updateBindingProperty(state: PropertyState) {
		ViewUtils.setVisible(bindingProperty, state.isVisible)
		bindingProperty.setSummary(state.summary)
	}

	private fun getHeaderAdapter(): CoverHeaderAdapter {
		return getRecyclerViewAdapter().adapters[0] as CoverHeaderAdapter
	}

	/**
	 * Only acts in the landscape layout. The width is 60% of the window width left after the
	 * thumbnail, for example (2000 − 600) × 0.6 = 840 px.
	 */
	private fun fitCoverWidth(view: View) {
		if (isPortraitLayout()) return
		val otherCardsSpaceWidth = requireActivity().window.decorView.width - getThumbnailSizeValue()
		val params = view.layoutParams
		params.width = (otherCardsSpaceWidth * 0.6f).toInt()
		view.layoutParams = params
	}

	private fun getLandscapeInfo(): LandscapeInfo {
		return checkNotNull(viewModel.card.getValue()?.landscapeInfo)
	}

	/**
	 * The item is only checked for null; the switches come from viewModel.propertyItems. All views
	 * are rebuilt on each call and the container is hidden when the list is empty.
	 */
	private fun bindProperties(item: LandscapeViewItem?) {
		checkNotNull(item)
		val parent = headerView?.findViewById<ViewGroup>(R.id.landscape_properties) ?: return
		val properties = viewModel.propertyItems
		if (properties.isEmpty()) {
			ViewUtils.setVisible(parent, false)
			return
		}
		ViewUtils.setVisible(parent, true)
		parent.removeAllViews()

		for ((i, property) in properties.withIndex()) {
			// Only SwitchOption entries get a view, yet i counts every entry, so the index sent
			// back is the position in the full property list.
			if (property is SwitchOption) {
				val switchView = YoSwitch(requireContext())
				switchView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
				switchView.setSummary(null)
				switchView.text = property.text
				switchView.isChecked = property.isChecked
				switchView.setOnCheckedChangeListener { _, isChecked: Boolean -> viewModel.onLandscapePropertyChanged(i, isChecked) }
				parent.addView(switchView)
			}
		}
	}

	private fun getLoginButton(): Button {
		return checkNotNull(headerView?.findViewById<Button>(R.id.login))
	}

	private fun getLogoutButton(): Button {
		return checkNotNull(headerView?.findViewById<Button>(R.id.logout))
	}

	/**
	 * Binds the primary action button from Options2: hidden when not visible, otherwise its icon
	 * is cleared and its text and click action are set.
	 */
	private fun bindSignInButton(k: Options2) {
		val button = headerView?.findViewById<MaterialButton>(R.id.button) ?: return
		ViewUtils.setVisible(button, k.visible)
		if (!k.visible) return
		button.setIcon(null)
		button.text = k.text
		button.setOnClickListener { viewModel.onPrimaryAction() }
	}

	private fun getBottomRightIcon(): View? {
		return headerView?.findViewById(R.id.bottom_right_icon)
	}

	private fun getPlaceholderAdapter(): PlaceholderAdapter {
		return getRecyclerViewAdapter().adapters[3] as PlaceholderAdapter
	}

	/**
	 * Runs on each header bind. It makes the header's toolbar the activity's action bar and, in
	 * portrait, makes it transparent and switches the status bar to black after saving the old
	 * color.
	 */
	private fun bindToolbar() {
		val headerView = this.headerView ?: return
		val activity = requireActivity() as AppCompatActivity
		toolbar = headerView.findViewById(R.id.toolbar)
		activity.setSupportActionBar(toolbar)
		toolbar.setNavigationOnClickListener(BackClickListener(activity))
		val isPortrait = isPortraitLayout()
		if (isPortrait) {
			val color: Int = ContextCompat.getColor(activity, R.color.transparent_actionbar_color)
			toolbar.setBackgroundColor(color)
			tintToolbarChildren()
		}
		// The status bar color can only be read and written from LOLLIPOP up, so on older versions
		// savedStatusBarColor is left unchanged.
		if (isPortrait && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			savedStatusBarColor = activity.getWindow().statusBarColor
			activity.getWindow().setStatusBarColor(defaultStatusBarColor)
		}
		val actionBar = activity.supportActionBar
		actionBar?.setDisplayHomeAsUpEnabled(true)
	}

	private fun getProgressView(): ProgressView {
		return rootView.findViewById(R.id.main_progress)
	}

	/**
	 * Clears the background of each toolbar child; onCreateOptionsMenu calls it again because menu
	 * items add new children.
	 */
	private fun tintToolbarChildren() {
		val activity: Activity = requireActivity()

		for (i in 0 until toolbar.childCount) {
			val child = toolbar.getChildAt(i)
			child.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent))
		}
	}

	private fun getRecyclerView(): RecyclerView {
		return rootView.findViewById(R.id.recycler_view)
	}

	/**
	 * Same pattern as bindSignInButton, but the button always shows the key icon and routes clicks
	 * to the unlock action.
	 */
	private fun bindUnlockButton(k: Options2) {
		val button = headerView?.findViewById<MaterialButton>(R.id.unlockButton) ?: return
		ViewUtils.setVisible(button, k.visible)
		if (!k.visible) return
		button.text = k.text
		button.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_key_24dp_v))
		button.setOnClickListener { viewModel.onUnlockButtonClick() }
	}

	private fun getReplyFragment(): ReplyFragment {
		return childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment
	}

	/**
	 * Throws only when the fragment has no arguments; a missing key reads as false.
	 */
	private fun shouldScrollToComments(): Boolean {
		return checkNotNull(arguments?.getBoolean("scrollToComments"))
	}

	/**
	 * Shows or hides the button row and the video section together; when shown it fills in the
	 * three-day watch text and the ad button, and in landscape narrows the button.
	 */
	private fun showVideoSection(visible: Boolean) {
		val headerView = this.headerView ?: return
		val buttons = headerView.findViewById<ViewGroup>(R.id.buttons)
		ViewUtils.setVisible(buttons, visible)
		val videoSection = headerView.findViewById<ViewGroup>(R.id.videoSection)
		videoSection.visibility = if (visible) View.VISIBLE else View.GONE
		if (!visible) return
		val descriptionView = headerView.findViewById<TextView>(R.id.videoDescription)
		val localizer = Localizer.instance
		descriptionView.text = localizer.getWatchVideoDaysText(3)
		val button = headerView.findViewById<MaterialButton>(R.id.videoButton)
		button.text = localizer.watchAdText

		button.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_play_circle_outline_white_24dp))
		button.setOnClickListener { showRewardedVideo() }
		fitCoverWidth(button)
	}

	private fun getServerInfoFragment(): ServerInfoFragment {
		return childFragmentManager.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment
	}

	/**
	 * Throws when the header is not bound or has no thumbnail container; it returns null only when
	 * the container lacks the image view.
	 */
	private fun getThumbnailView(): ImageView? {
		return getThumbnailContainer().findViewById(R.id.thumbnail)
	}

	private fun getThumbnailContainer(): View {
		return checkNotNull(headerView?.findViewById<View>(R.id.thumbnail_container))
	}

	private fun getThumbnailSizeValue(): Int {
		return thumbnailSize
	}

	/**
	 * A finger-up while the reply panel is open closes the panel and consumes the event; every
	 * other event returns false so the list scrolls and clicks as usual.
	 */
	private fun handleTouch(event: MotionEvent): Boolean {
		val isScopeTouch = event.action == MotionEvent.ACTION_UP
		if (isScopeTouch && getReplyFragment().isOpen()) {
			getReplyFragment().close()
			return true
		}
		return false
	}

	private fun hideProgress() {
		ViewUtils.setVisible(getProgressView(), false)
	}

	/**
	 * Only set up for geo-location landscapes; a click asks the view model to open the location
	 * dialog, which arrives back through dialogRequestListener.
	 */
	private fun setupPropertyBinding() {
		val topBottomPaddingValue = requireContext().resources.getDimensionPixelSize(R.dimen.base_content_margin)
		bindingProperty.setTopBottomPadding(topBottomPaddingValue)
		val bindingTextValue = Localizer.translate("Where to show the landscape?")
		bindingProperty.setTitle(bindingTextValue)
		bindingProperty.setOnClickListener { viewModel.bindingProperties.openDialog() }
	}

	/**
	 * Makes the comment edit box follow the reply panel's visibility and starts loading comments
	 * into the comments adapter.
	 */
	private fun observeCoverState() {
		getReplyFragment().setOnVisibilityChange { visible: Boolean ->
			ViewUtils.setVisibleOrGone(getCommentEditContainer(), visible)
		}
		getCommentsFragment().loadCommentsFor(getCommentsAdapter())
	}

	/**
	 * Comments are only wired up when the card shows comments.
	 */
	private fun updateCoverVisibility() {
		val q = viewModel.card.getValue() ?: return
		if (q.showComments) {
			observeCoverState()
		}
	}

	/**
	 * Removes the loading listener first so a rebind after rotation does not register it twice,
	 * and drops any running thumbnail load before choosing the cover fragment or the thumbnail.
	 */
	private fun setupCover(view: View) {
		coverViewModel.getCoverLoading().removeListener(coverLoadingListener)

		thumbnailLoader?.dispose(false)
		if (isPortraitLayout()) {
			attachCoverFragment(view as ViewGroup)
		} else {
			showThumbnail()
		}
	}

	/**
	 * Any earlier CoverFragment is removed so rebinding does not stack covers. The new one is
	 * added without a container; this code inflates its layout into the header and hands the view
	 * over, and a click anywhere on the header triggers the secondary action.
	 */
	private fun attachCoverFragment(parent: ViewGroup) {
		FragmentUtils.removeFragment(childFragmentManager, "CoverFragment")

		val q = viewModel.card.getValue() ?: return

		val fragment = CoverFragment.create(q)

		childFragmentManager.beginTransaction().add(fragment, "CoverFragment").commit()

		val coverFragmentView = ViewUtils.inflaterOf(parent).inflate(R.layout.card_fragment_layout, parent, false)
		val cardFragmentContainer: ViewGroup = parent.findViewById(R.id.card_fragment)
		cardFragmentContainer.addView(coverFragmentView)
		parent.setOnClickListener { viewModel.onSecondaryAction() }
		fragment.attachView(coverFragmentView)
		coverViewModel.getCoverLoading().addListener(coverLoadingListener)
		coverViewModel.getCoverLoaded().addListener(coverLoadedListener)
	}

	/**
	 * Only remote or native landscapes get the server info block. The fragment's root is passed
	 * only for layout parameters, and the view is attached manually to the header's container.
	 */
	private fun attachServerInfo(view: View) {
		if (!viewModel.isRemoteOrNative()) {
			return
		}
		val inflater = ViewUtils.inflaterOf(view)
		val serverInfoContainer = inflater.inflate(R.layout.landscape_card_server_info_fragment, getView() as ViewGroup, false) as ViewGroup
		val fragmentContainer: ViewGroup = view.findViewById(R.id.server_info_fragment)
		fragmentContainer.addView(serverInfoContainer)
		getServerInfoFragment().bindView(serverInfoContainer)
	}

	/**
	 * Tablets and TV always use the portrait layout. Phones read the orientation from the app-wide
	 * context held by SystemContext, not from this fragment's resources.
	 */
	private fun isPortraitLayout(): Boolean {
		return DeviceType.isTablet() || DeviceType.isTv() || SystemContext.getInstance().context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
	}

	/**
	 * Sizes the image view as a square of thumbnailSize and limits the author text to that width
	 * minus two margins, for example 600 − 2 × 16 = 568 px. The bitmap is set whenever the loader
	 * emits one.
	 */
	private fun showThumbnail() {
		val thumbnailView = getThumbnailView() ?: return
		val q = viewModel.card.getValue() ?: return
		thumbnailLoader?.dispose(false)
		getAuthorView()?.setMaxWidth(getThumbnailSizeValue() - resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2)
		val params = thumbnailView.layoutParams
		params.width = getThumbnailSizeValue()
		params.height = getThumbnailSizeValue()
		thumbnailView.layoutParams = params
		val coverBitmapListener = asListener { bitmap: Bitmap? -> thumbnailView.setImageBitmap(bitmap) }
		val loader = BitmapThumbnailLoader(requireContext())
		loader.setThumbnailSize(Point(getThumbnailSizeValue().toFloat(), getThumbnailSizeValue().toFloat()))
		loader.bitmap.add(coverBitmapListener)
		loader.load(q)
		thumbnailLoader = loader
		getThumbnailContainer().setOnClickListener { viewModel.onSecondaryAction() }
	}

	/**
	 * Keeps the share pending and asks the view model for the landscape info; onManifestLoaded
	 * resumes or fails the share.
	 */
	private fun onShareClickNoManifest() {
		sharePending = true
		viewModel.loadLandscapeInfo()
	}

	/**
	 * While a share waits, the progress overlay follows the cover loading state.
	 */
	private fun onCoverLoading(loading: Boolean) {
		Logger.log("LandscapeOrganizer::LandscapeCardFragment", "onCoverLoading: loading=$loading isSharePending=$sharePending")
		if (sharePending) {
			ViewUtils.setVisible(getProgressView(), loading)
			return
		}
		sharePending = false
	}

	/**
	 * For a pending share, a successful load either starts the share or, with no manifest yet,
	 * hands off to the manifest load; a failed load shows the generic error. The early return
	 * skips the reset at the end, so the flag stays set for onManifestLoaded.
	 */
	private fun onCoverLoadingFinished(loaded: Boolean) {
		Logger.log("LandscapeOrganizer::LandscapeCardFragment", "onCoverLoadingFinished: loaded=$loaded isSharePending=$sharePending")
		val q = viewModel.card.getValue() ?: return
		if (sharePending) {
			if (loaded) {
				if (!checkNotNull(q.landscapeInfo).hasManifest) {
					onShareClickNoManifest()
					return
				}
				startShare()
			} else {
				showError()
			}
		}
		sharePending = false
	}

	/**
	 * Runs each time the header adapter inflates the header. headerView must be set first because
	 * nearly every later step reads it, and nothing is bound while the card value is still null.
	 */
	private fun onHeaderViewBound(view: View) {
		Logger.log("LandscapeOrganizer::LandscapeCardFragment", "onHeaderViewBound: isHidden=${isHidden}, isVisible=${isVisible}")
		headerView = view
		val q = viewModel.card.getValue() ?: return
		ViewUtils.setVisibleOrGone(getCommentEditContainer(), q.showComments)
		bindToolbar()
		setupCover(view)
		setActivityTitle(viewModel.title)
		bindProperties(viewModel.card.getValue())
		invalidateMenu()
		getLogoutButton().text = Localizer.translate("Logout")
		getLogoutButton().setOnClickListener { commentsViewModel.onSignOut() }
		getLoginButton().text = Localizer.translate("Login")
		getLoginButton().setOnClickListener { signInViewModel.launchSignIn() }
		// Both account buttons start hidden; buttonsVisibleObserver reveals the right one once the
		// signed-in state arrives.
		ViewUtils.setVisibleOrGone(getLoginButton(), false)
		ViewUtils.setVisible(getLogoutButton(), false)

		// Posting waits for layout so the container's top is measured; an offset of minus that top
		// scrolls the header so the comment box sits at the top of the list.
		if (shouldScrollToComments()) {
			ViewUtils.post(getCommentEditContainer()) { (getRecyclerView().layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, -getCommentEditContainer().top) }
		}
		// Asks for a display name with the suggested value; confirm finishes sign-in with the
		// entered name and cancel aborts it.
		commentsViewModel.onNameRequested = { initialValue: String ->
			val nameDialog = TextInputDialog(requireActivity())
			nameDialog.onConfirm = { name: String -> commentsViewModel.updateNameAndFinishSignIn(name) }
			nameDialog.onCancel = { commentsViewModel.onCancelSignIn() }
			nameDialog.createDialog(Localizer.translate("Enter your name"), Localizer.translate("Name"), initialValue, 16).show()
		}
		// The observer is registered only once and tied to the view lifecycle, so a header rebind
		// does not add a second copy.
		if (!commentsViewModel.signedInLiveData.hasObservers()) {
			commentsViewModel.signedInLiveData.observe(viewLifecycleOwner, buttonsVisibleObserver)
		}
		// Acting on a comment first scrolls it into view, then opens the reply panel addressed to
		// its author.
		commentsViewModel.onItemAction = { index: Int, item: Comment ->
			val text = Localizer.format("Reply to {0}", item.author.name)
			scrollToCommentAndRun(index) { getReplyFragment().open(item, text) }
		}

		// comments progress
		commentsViewModel.sendingEvent
			.add(commentsLoadingListener)
		commentsViewModel.commentsEvent
			.add(commentsListener)
		signInViewModel.loadingCallback = { loading: Boolean -> getLogoutButton().isEnabled = !loading }
		// bindingProperty is lateinit and first assigned here; the setup and the view model
		// refresh after this line are the first calls that touch it.
		bindingProperty = view.findViewById(R.id.landscape_binding)
		if (viewModel.isGeoLocation) {
			setupPropertyBinding()
			viewModel.updateBindingProperties()
		}
		attachServerInfo(view)
		// The comment edit fragment gets its view only when the card shows comments.
		if (q.showComments) {
			getCommentEditFragment().bindView(getCommentEditContainer())
		}
		updateCoverVisibility()
		viewModel.refreshOpenButtons()
	}

	/**
	 * A pending share takes priority: it starts or fails and returns without refreshing the menu
	 * or the cover. Otherwise the menu is rebuilt and the cover gets the new info.
	 */
	private fun onManifestLoaded(success: Boolean) {
		Logger.log("LandscapeOrganizer::LandscapeCardFragment", "onManifestLoaded: success=$success")
		if (sharePending) {
			Logger.log("LandscapeOrganizer::LandscapeCardFragment", "onManifestLoaded: resuming a pending share ...")
			sharePending = false
			if (success) {
				startShare()
			} else {
				showError()
			}
			return
		}
		val q = viewModel.card.getValue() ?: return

		invalidateMenu()
		val info = q.landscapeInfo ?: return
		coverViewModel.updateInfo(info)
	}

	/**
	 * Content-URL and local landscapes are shared at once with ShareIntents. For the rest the
	 * state decides, for example a loaded cover with a manifest leaves the flag false and reaches
	 * startShare straight away.
	 */
	private fun onShareClick() {
		Logger.log("LandscapeOrganizer::LandscapeCardFragment", "onShareClick")
		if (sharePending) {
			return
		}
		val q = checkNotNull(viewModel.card.getValue())
		val activity = requireActivity()
		if (LandscapeInfo.isContentUrl(q.landscapeId) || LandscapeInfo.isLocal(q.landscapeId)) {
			startActivityForResult(ShareIntents.create(activity, getLandscapeInfo()), 11)
			return
		}
		Logger.log("LandscapeOrganizer::LandscapeCardFragment", "onShareClick: isLoading=${coverViewModel.getCoverLoading().getValue()} isLoaded=${coverViewModel.getCoverLoaded().getValue()}")
		// The share waits until the cover and the manifest are loaded
		if (coverViewModel.getCoverLoading().getValue()) {
			// A load is already running; onCoverLoadingFinished resumes the share.
			sharePending = true
		} else if (!coverViewModel.getCoverLoaded().getValue()) {
			// The cover was never loaded, so a load is started and the share waits for it.
			sharePending = true
			coverViewModel.loadCover()
		} else {
			if (!checkNotNull(q.landscapeInfo).hasManifest) {
				sharePending = true
				onShareClickNoManifest()
			}
		}
		if (sharePending) {
			ViewUtils.setVisible(getProgressView(), true)
			return
		}
		startShare()
	}

	/**
	 * Opens rewarded video controller
	 */
	private fun showRewardedVideo() {
		val activity = requireActivity()
		// A build that skips the ad reports a finished result straight to the view model without
		// showing anything.
		if (BuildConfig.skipRewardedVideo) {
			viewModel.onRewardedVideoFinish2(RewardedVideoController.Result(1))
			return
		}
		val controller = RewardedVideoController(activity)
		// On finish the result goes to the view model and the controller is disposed and dropped;
		// onPause and onResume forward to it while it is held.
		controller.getOnFinish().add(object : EventListener<RewardedVideoController.FinishEvent> {
			override fun onEvent(value: RewardedVideoController.FinishEvent) {
				val e = value as RewardedVideoController.FinishEvent
				viewModel.onRewardedVideoFinish2(e.getResult())
				controller.dispose()
				rewardedVideoController = null
			}
		})
		controller.start()
		rewardedVideoController = controller
	}

	/**
	 * Nothing is launched if the intent data has no bundle or map; the request code comes from the
	 * IntentData.
	 */
	private fun launchIntent(c: IntentData) {
		val data = c.bundle?.getMap()?.let { toBundle(it) } ?: return
		startActivityForResult(LandscapeIntents.createOpenIntent(requireContext(), Uri.parse(c.uri), data), c.code)
	}

	/**
	 * The adapter position is i + 1 because the header occupies position 0. The offset puts the
	 * item's bottom a double margin above the list's bottom, for example 1800 − 300 − 32 = 1468
	 * px, and scrolling happens only when the item is laid out and that offset is positive.
	 */
	private fun scrollItemToTheBottom(i: Int) {
		val adapter = getRecyclerViewAdapter().adapters[1] as CommentsAdapter
		val item = adapter.getItem(i)
		Logger.log("LandscapeOrganizer::LandscapeCardFragment", "scrollItemToTheBottom: scroll to item $item")
		var inset = 0
		val view = getRecyclerView().findViewHolderForAdapterPosition(i + 1)
		if (view != null) {
			inset = getRecyclerView().height + inset - view.itemView.height - resources.getDimensionPixelSize(R.dimen.double_content_margin)
		}
		if (inset > 0) {
			(getRecyclerView().layoutManager as LinearLayoutManager).scrollToPositionWithOffset(i + 1, inset)
		}
	}

	/**
	 * If the row is not laid out, the first post scrolls it to the top and the second, after
	 * layout, aligns it to the bottom and runs the action; otherwise both happen at once.
	 */
	private fun scrollToCommentAndRun(index: Int, f: () -> Unit) {
		if (getRecyclerView().findViewHolderForAdapterPosition(index + 1) == null) {
			// The item is not laid out yet, bring it on screen first
			ViewUtils.post(getRecyclerView()) {
				(getRecyclerView().layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index + 1, 0)
				ViewUtils.post(getRecyclerView()) {
					scrollItemToTheBottom(index)
					f()
				}
			}
			return
		}
		scrollItemToTheBottom(index)
		f()
	}

	/**
	 * Yes starts the landscape download; No only closes the dialog.
	 */
	private fun showConfirmDialog(request: DialogRequest) {
		val builder = AlertDialog.Builder(activity)
		builder.setMessage(request.message)
		builder.setPositiveButton(Localizer.translate("Yes")) { _, _ -> viewModel.downloadLandscape() }
		builder.setNegativeButton(Localizer.translate("No")) { _, _ -> }
		builder.create().show()
	}

	/**
	 * Each header inflation calls onHeaderViewBound. Stable ids are turned on because the
	 * ConcatAdapter uses shared stable ids, which every child adapter must support.
	 */
	private fun createHeaderAdapter(): CoverHeaderAdapter {
		val coverHeaderAdapter = CoverHeaderAdapter(object : HeaderViewCallback {
			override fun onHeaderInflated(view: View) {
				this@LandscapeCardFragment.onHeaderViewBound(view)
			}
		})
		coverHeaderAdapter.setHasStableIds(true)
		return coverHeaderAdapter
	}

	/**
	 * The result intent carries the fragment's arguments plus b; putExtras(b) runs second, so b's
	 * values win on shared keys. The uri is set only when present, then the activity closes.
	 */
	private fun finishWithCode(code: Int, b: Bundle, uriString: Uri?) {
		Logger.log("LandscapeOrganizer::LandscapeCardFragment", "finishWithCode: code=$code")
		val activity: Activity = requireActivity()
		val intent = Intent()
		val arguments: Bundle = requireArguments()
		intent.putExtras(arguments)
		intent.putExtras(b)
		if (uriString != null) {
			intent.data = uriString
		}
		activity.setResult(code, intent)
		activity.finish()
	}

	/**
	 * The picked option's code goes to the view model's sky option handler.
	 */
	private fun showChoiceDialog(request: DialogRequest) {
		val items = checkNotNull(request.options)
		val activity = requireActivity()
		val dialog = ChoiceDialogs.createChoiceDialog(activity, items) { code: Int -> viewModel.onSkyOptionSelected(code) }
		dialog.show()
	}

	/**
	 * The view model gets the first chance to consume Back; if it declines, the base class
	 * decides.
	 */
	override fun handlesBackPress(): Boolean {
		if (viewModel.onBackPressed()) {
			return true
		}
		return super.handlesBackPress()
	}

	/**
	 * Debug builds report any orientation that is neither portrait nor landscape.
	 */
	override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		Logger.log("LandscapeOrganizer::LandscapeCardFragment", "doCreateView: isPortrait=${isPortraitLayout()}")

		val orientation = resources.configuration.orientation

		val unexpectedOrientationValue = orientation != Configuration.ORIENTATION_PORTRAIT && orientation != Configuration.ORIENTATION_LANDSCAPE
		if (BuildConfig.isDebug && unexpectedOrientationValue) {
			CrashReporter.report(IllegalStateException("Unexpected orientation value $orientation"))
		}

		rootView = inflater.inflate(R.layout.landscape_card_fragment, container, false) as ViewGroup
		val activity = requireActivity() as AppCompatActivity
		// The reply fragment has no container; it is added by tag and attached by hand to the send
		// area of the root layout.
		val replyFragment = ReplyFragment()
		val sendContainer = rootView.findViewById<ViewGroup>(R.id.send_fragment)
		childFragmentManager.beginTransaction().add(replyFragment, "ReplyFragment").commit()
		replyFragment.attach(sendContainer)

		shareController = LandscapeCoverShareController(activity)
		getRecyclerView().layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
		getRecyclerView().addItemDecoration(BottomPaddingDecoration(activity))
		getRecyclerView().setOnTouchListener { _, event -> handleTouch(event) }

		// Shared stable ids and isolated view types keep ids and view types from the four child
		// adapters separate inside one list.
		val swa = ConcatAdapter.Config.Builder().setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS).setIsolateViewTypes(true).build()

		val adapter = ConcatAdapter(swa)

		adapter.addAdapter(createHeaderAdapter())
		val commentsAdapter = CommentsAdapter()
		commentsAdapter.setHasStableIds(true)
		adapter.addAdapter(commentsAdapter)
		val retryListener = object : RetryListener {
			override fun onRetry() {
				commentsViewModel.retryComments()
			}
		}
		val footerAdapter = FooterAdapter()
		footerAdapter.setHasStableIds(true)
		footerAdapter.setRetryListener(retryListener)
		adapter.addAdapter(footerAdapter)
		val placeholderAdapter = PlaceholderAdapter()
		placeholderAdapter.setHasStableIds(true)
		adapter.addAdapter(placeholderAdapter)
		getRecyclerView().adapter = adapter
		// When opened to scroll to the comments, placeholder rows fill about a screen, for example
		// 2000 / 150 + 1 = 14 rows, so the list is tall enough before comments load.
		if (shouldScrollToComments()) {
			val placeholderHeight = resources.getDimensionPixelSize(R.dimen.comments_placeholder_height)
			val placeholderCount = resources.displayMetrics.heightPixels / placeholderHeight + 1
			placeholderAdapter.setCount(placeholderCount)
		}
		return rootView
	}

	/**
	 * Any result other than RESULT_OK is ignored, and super is not called for it. A result for
	 * request code 4 is parsed as an open result and passed to the view model.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (resultCode != Activity.RESULT_OK) {
			return
		}
		if (requestCode == 4) {
			val result = LandscapeIntents.parseOpenResult(checkNotNull(data))
			viewModel.onValdeRoResult(result)
		}
		super.onActivityResult(requestCode, resultCode, data)
	}

	/**
	 * An orientation change outside LandscapeCardDialogActivity drops the header reference;
	 * refreshing the header adapter then re-inflates and rebinds it.
	 */
	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		val orientationChanged = lastOrientation != newConfig.orientation
		Logger.log("LandscapeOrganizer::LandscapeCardFragment", "onConfigurationChanged: isPortrait=${isPortraitLayout()}, orientationChanged=$orientationChanged")
		val isLandscapeCardActivity = requireActivity() is LandscapeCardDialogActivity
		if (orientationChanged && !isLandscapeCardActivity) {
			headerView = null
		}
		lastOrientation = newConfig.orientation
		getHeaderAdapter().refresh()
	}

	@SuppressLint("SourceLockedOrientationActivity")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		lastOrientation = resources.configuration.orientation
		viewModel = ViewModelProviders.of(this).get(LandscapeCardViewModel::class.java)
		viewModel.deleteDialog
			.add { request: DialogRequest? -> showConfirmDialog(checkNotNull(request)) }
		viewModel.onProgressViewVisibilityChanged = { load: Boolean -> if (load) showPleaseWait() else hideProgress() }
		viewModel.onFinish = { data: ActivityResultData -> finishWithCode(data.code, toBundle(data.bundle.getMap()), data.uri?.let { Uri.parse(it) }) }
		viewModel.onShowToast = { errorMessage: ErrorMessage -> Toast.makeText(requireActivity(), errorMessage.message, ToastUtils.toToastDuration(errorMessage.cancelable)).show() }
		viewModel.obroRioDialog.add { dialogRequest: DialogRequest? -> showChoiceDialog(checkNotNull(dialogRequest)) }
		viewModel.bindingProperties.onStateChange.addListener(propertyListener)
		viewModel.bindingProperties.onDialogChange.addListener(dialogRequestListener)
		viewModel.onUnlockRequested = { showUnlockScreen() }
		val activity = requireActivity()

		commentsViewModel = ViewModelProviders.of(this).get(CommentsViewModel::class.java)

		coverViewModel = ViewModelProviders.of(this).get(CoverViewModel::class.java)
		// The author view is looked up on each update; it is hidden for null or empty text and a
		// click goes back to the cover view model.
		coverViewModel.authorText.add { text: String? ->
			val authorView = getAuthorView()
			authorView?.let { view -> ViewUtils.setVisible(view, !text.isNullOrEmpty()) }
			getAuthorView()?.text = text
			getAuthorView()?.setOnClickListener { coverViewModel.onAuthorClick() }
		}
		coverViewModel.bottomIconVisible.add { showIcon: Boolean? ->
			checkNotNull(showIcon)
			getBottomRightIcon()?.visibility = if (showIcon) View.VISIBLE else View.GONE
		}

		signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)

		optionsMenuEnabled = true

		viewModel.onEditLandscape = { c: IntentData -> launchIntent(c) }
	}

	@SuppressLint("RestrictedApi")
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		if (DeviceType.isTv()) return
		menu.clear()
		val a = viewModel.menuFlags.getValue() as ActionModeState
		val activity = requireActivity()
		for (b in a.actions.getActions().filter { it.showAsAction }) {
			val item = menu.add(0, b.id, 1, b.title)
			item.icon = DrawableUtils.createTintedIcon(activity, ChoiceDialogs.actionToLabel(b.id), Color.WHITE)
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
		}
		for (b in a.actions.getActions().filter { !it.showAsAction }) {
			val item = menu.add(0, b.id, 1, b.title)
			item.icon = DrawableUtils.createTintedIcon(activity, ChoiceDialogs.actionToLabel(b.id), ContextCompat.getColor(requireContext(), R.color.default_icon_color))
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		}
		CoverMenu.instance.styleMenu(menu)
		tintToolbarChildren()
	}

	/**
	 * Comment listeners are removed only when a header was bound, since onHeaderViewBound is where
	 * they are added.
	 */
	override fun onDestroyView() {
		dialog?.dismiss()
		dialog = null
		shareController.release()
		thumbnailLoader?.dispose(false)
		thumbnailLoader = null
		if (BuildConfig.isSignInSupported) {
			signInViewModel.cancelRequests()
		}
		if (headerView != null) {
			commentsViewModel.sendingEvent.remove(commentsLoadingListener)
			commentsViewModel.commentsEvent.remove(commentsListener)
		}
		rewardedVideoController?.dispose()
		rewardedVideoController = null
		viewModel.card.remove(cardListener)
		viewModel.stopDownload()
		headerView = null
		super.onDestroyView()
	}

	@SuppressLint("SourceLockedOrientationActivity")
	override fun onHiddenChanged(hidden: Boolean) {
		val activity: Activity = requireActivity()
		val isPortrait = isPortraitLayout()
		if (hidden) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				activity.getWindow().setStatusBarColor(savedStatusBarColor)
			}
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
		} else {
			if (isPortrait) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					activity.getWindow().setStatusBarColor(defaultStatusBarColor)
				}
			}
		}
	}

	/**
	 * The first group of ids goes to the view model; 2 opens the surprise menu and 16 starts
	 * sharing.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			1, 4096, 65536, 1048576, 16777216, 268435456 -> {
				viewModel.onMenuItemSelected(item.itemId)
				return true
			}
			2 -> {
				showSurpriseMenu()
				return true
			}
			16 -> {
				onShareClick()
				return true
			}
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onPause() {
		super.onPause()
		rewardedVideoController?.pause()
	}

	override fun onResume() {
		super.onResume()
		rewardedVideoController?.resume()
	}

	/**
	 * The license state is re-checked on every start.
	 */
	override fun onStart() {
		super.onStart()
		viewModel.onLicenseChanged()
	}

	/**
	 * Callbacks are set before viewModel.onViewCreated so events raised during it reach the
	 * fragment. Child fragments are added only on a fresh start, because after recreation the
	 * fragment manager restores them by tag.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		viewModel.card.add(cardListener)
		viewModel.onVideoSectionUpdated = { visible: Boolean -> showVideoSection(visible) }
		viewModel.onOpenButtonUpdated = { k: Options2 -> bindSignInButton(k) }
		viewModel.onUnlockButtonUpdated = { k: Options2 -> bindUnlockButton(k) }
		viewModel.onManifestLoaded = { success: Boolean -> onManifestLoaded(success) }
		val bundle = requireArguments()
		val map = bundle.bundleToMap()
		viewModel.onViewCreated(Bundle2(map))
		val q = viewModel.card.getValue() ?: return

		if (savedInstanceState == null) {
			val fragment = ServerInfoFragment.newInstance(q)
			childFragmentManager.beginTransaction().add(fragment, "ServerInfoFragment").commit()
			val commentsFragment = CommentsFragment.newInstance(q.shortId, getCommentHex())
			childFragmentManager.beginTransaction().add(commentsFragment, "CommentsFragment").commit()
			commentsFragment.setOnItemUpdate { status: Status -> getFooterAdapter().setStatus(status) }

			val commentEditFragment = AddCommentFragment()
			childFragmentManager.beginTransaction().add(commentEditFragment, "CommentEditFragment").commit()
		}
	}

	/**
	 * Removes every cover loading and loaded listener before destruction continues.
	 */
	override fun onReadyDestroy() {
		coverViewModel.getCoverLoading().removeAll()
		coverViewModel.getCoverLoaded().removeAll()
		super.onReadyDestroy()
	}

	companion object
}
