/*
 * Shows the like and download counts for a landscape item and lets the user like or unlike it. The
 * ServerInfoViewModel comes from the parent fragment, so the parent and this fragment share its
 * state. The view model reports changes through two callbacks, which switch the sections between
 * loading and loaded states. bindView must run after onCreate, because every view getter searches
 * inside rootView. bindView hands the arguments written by newInstance to the view model.
 * onDestroyView detaches the callbacks and disposes the view model.
 */
package app.card.view

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.R
import app.compat.bundleToMap
import app.core.Logger
import app.core.TimeUtils
import app.landscape.ServerInfoViewModel
import app.organizer.LandscapeViewItem
import app.organizer.ViewState
import app.util.Bundle2
import ui.ViewUtils

class ServerInfoFragment : Fragment() {
    private val TAG = "ServerInfoFragment"

    private lateinit var viewModel: ServerInfoViewModel
    private lateinit var rootView: ViewGroup

    /**
     * Each getter calls findViewById on every access instead of caching, so it always searches the
     * view last passed to bindView; any access before bindView throws because rootView is not yet
     * set.
     */
    private val likesSection: View
        get() {
            return rootView.findViewById(R.id.likes_section)
        }

    private val likesProgress: View
        get() {
            return likesSection.findViewById(R.id.progress)
        }

    private val likeCountView: TextView
        get() {
            return likesSection.findViewById(R.id.like_count)
        }

    private val likeCountStub: View
        get() {
            return likesSection.findViewById(R.id.like_count_stub)
        }

    private val downloadsSection: View
        get() {
            return rootView.findViewById(R.id.downloads)
        }

    private val downloadsCountView: TextView
        get() {
            return downloadsSection.findViewById(R.id.downloads_count)
        }

    private val downloadsLoadingView: View
        get() {
            return downloadsSection.findViewById(R.id.downloads_count_loading)
        }

    private val likeButton: CompoundButton
        get() {
            return rootView.findViewById(R.id.like_button)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireParentFragment throws if this fragment is not hosted inside another fragment.
        viewModel = ViewModelProviders.of(this.requireParentFragment()).get(ServerInfoViewModel::class.java)
        registerCallbacks()
    }

    private fun registerCallbacks() {
        // Info updates cover the whole card: while loading, stubs replace both counts and likes
        // are blocked; once loaded, both sections are refilled from landscapeItem.
        viewModel.setInfoCallback { it: ViewState ->
            when {
                it.isLoading() -> showLoading()
                else -> {
                    showLoaded()
                    updateServerInfoSection()
                }
            }
        }
        // Action updates follow a like request: while it runs, the progress view replaces the
        // button and clicks are blocked; when it ends, the like section is rebuilt from the
        // updated info.
        viewModel.setActionCallback { updateFields: ViewState ->
            if (updateFields.isLoading()) {
                ViewUtils.setVisible(likesProgress, true)
                ViewUtils.setVisible(likeButton, false)
                setLikesClickable(false)
            } else {
                ViewUtils.setVisible(likesProgress, false)
                ViewUtils.setVisible(likeButton, true)
                setLikesClickable(true)
                updateLikesSection()
            }
        }
    }

    private fun showLoading() {
        setLikesLoading(true)
        setDownloadsLoading(true)
        setLikesClickable(false)
    }

    private fun showLoaded() {
        setLikesLoading(false)
        setDownloadsLoading(false)
        setLikesClickable(true)
    }

    companion object {
        fun newInstance(item: LandscapeViewItem): ServerInfoFragment {
            val fragment = ServerInfoFragment()
            val args = Bundle()
            // The item travels as a JSON string under the key "item"; bindView turns the whole
            // arguments bundle into a map for the view model.
            args.putString("item", item.toJsonString())
            fragment.arguments = args
            return fragment
        }
    }

    fun bindView(view: View) {
        this.rootView = view as ViewGroup
        val viewModel = this.viewModel
        val args = this.requireArguments()
        val map = args.bundleToMap()
        val bundle2 = Bundle2(map)
        // Callbacks are set again here because onDestroyView sets them to null, and a recreated
        // view must receive the results that initFromArgs produces.
        registerCallbacks()
        viewModel.initFromArgs(bundle2)
        ViewUtils.setVisible(downloadsSection, viewModel.isUserLandscape())

    }

    override fun onDestroyView() {
        // Callbacks are cleared before dispose, so a late result cannot reach views that are being
        // destroyed.
        viewModel.setInfoCallback(null)
        viewModel.setActionCallback(null)
        viewModel.dispose()
        super.onDestroyView()
    }


    private fun updateServerInfoSection() {
        updateLikesSection()
        val landscapeItem = viewModel.landscapeItem
        // checkNotNull throws if landscapeInfo is null, but a null serverInfo only shows as "?".
        val serverInfo = checkNotNull(landscapeItem.landscapeInfo).serverInfo
        val downloadsCountText = if (serverInfo == null) "?" else TimeUtils.formatCompact(serverInfo.downloadsCount)
        downloadsCountView.text = downloadsCountText
        ViewUtils.setVisible(downloadsSection, viewModel.isUserLandscape())
        Logger.log(TAG, "updateServerInfoSection: downloads=" + downloadsCountText)
    }


    private fun updateLikesSection() {
        val context = this.requireActivity()
        // Below API 23 the button background is set in code from the like button drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            likeButton.setBackground(ContextCompat.getDrawable(context, R.drawable.like_button_background))
        }

        val info = checkNotNull(viewModel.landscapeItem.landscapeInfo)
        // The listener is removed while isChecked is restored from the info, so that loading the
        // saved state does not call onLikeChanged and send a like request; it is attached again
        // just after.
        likeButton.setOnCheckedChangeListener(null)
        likeButton.isChecked = info.isLiked
        likeButton.setOnCheckedChangeListener { _, isChecked -> onLikeChanged(isChecked) }
        // A tap anywhere in the section flips the button, which then fires the listener above.
        likesSection.setOnClickListener { likeButton.isChecked = !likeButton.isChecked }

        val serverInfo = info.serverInfo
        val likeCountText = if (serverInfo == null) "?" else TimeUtils.formatCompact(serverInfo.likesCount)
        likeCountView.text = likeCountText
        Logger.log(TAG, "updateLikesSection: liked=${info.isLiked}, count=$likeCountText")
    }

    private fun onLikeChanged(isChecked: Boolean) {
        Logger.log(TAG, "onLikeChanged: liked=" + isChecked)
        viewModel.sendLike(isChecked)
    }

    private fun setLikesClickable(clickable: Boolean) {
        // Both views are switched together, so neither can start a second request while one is
        // running.
        likesSection.isClickable = clickable
        likeButton.isClickable = clickable
    }


    private fun setLikesLoading(loading: Boolean) {
        ViewUtils.setVisible(likeCountView, !loading)
        ViewUtils.setVisible(likeCountStub, loading)
    }

    private fun setDownloadsLoading(loading: Boolean) {
        ViewUtils.setVisible(downloadsLoadingView, loading)
        ViewUtils.setVisible(downloadsCountView, !loading)
    }
}
