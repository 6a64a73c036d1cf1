/*
 * Shows the blocked commenters held by BlockedCommentersViewModel, with a loading view, an error
 * view with a retry button, and the list. doCreate builds the list and its adapter and sends
 * unblock taps to the view model by position. It then attaches stateObserver and a per-row
 * changeListener, and only then calls reload. stateObserver switches between progress, retry and
 * list for each Resource state and swaps in the whole list on success. changeListener redraws or
 * removes a single row, using state.code as its position. The observer is detached in doDestroy.
 */
package yo.host.ui.options.comments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import app.debug2.Localizer
import app.host2.HostApp
import app.ui.blockedcomments.BlockedCommentersViewModel
import app.ui.blockedcomments.Commenter
import common.Resource
import ui.enabled
import ui.inflater
import ui.visible
import yo.app.R
import yo.lib.android.view.ProgressView

class BlockedCommentersActivity : BaseActivity<Fragment>(HostApp.getInstance().modelLoader) {
    private lateinit var viewModel: BlockedCommentersViewModel


    /**
     * These getters call findViewById on every access, so they work only after setContentView in
     * doCreate.
     */
    private val recyclerView: RecyclerView get() = findViewById(R.id.list)
    private val progressView: ProgressView get() = findViewById(R.id.progress)
    private val retrySection: View get() = findViewById(R.id.retry)
    /**
     * checkNotNull throws if this is read before the adapter is set below.
     */
    private val adapter: CommenterAdapter get() = checkNotNull(recyclerView.adapter) as CommenterAdapter
    private val retryButton: Button get() = retrySection.findViewById(R.id.button)
    private val messageView: TextView get() = retrySection.findViewById(R.id.message)

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.blocked_commenters_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(::onNavigationClick)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = Localizer.translate("Blocked accounts")

        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = CommenterAdapter(emptyList())
        // Must be set before any view holder is created, because onCreateViewHolder copies the
        // callback into each holder; holders that already exist would keep the old value.
        adapter.onItemClick = { i ->
            viewModel.onUnblockClick(i)
        }
        viewModel = ViewModelProviders.of(this).get(BlockedCommentersViewModel::class.java)
        viewModel.state.add(stateObserver)
        // state.code is used as the adapter position: a loading state redraws that row so it shows
        // progress, and a done state removes it.
        viewModel.changeListener = { state ->
            if (state.loading) {
                adapter.notifyItemChanged(state.code)
            } else if (state.done) {
                adapter.notifyItemRemoved(state.code)
            }
        }
        // Called after the observer and listener are attached, so the state changes it causes
        // reach both.
        viewModel.reload()
    }

    override fun doDestroy() {
        // Detached here so the view model no longer calls this lambda, which touches this
        // activity's views, after destroy.
        viewModel.state.remove(stateObserver)
        super.doDestroy()
    }

    /**
     * A null value throws. Each view's visibility follows its own flag, and only the branch for
     * the current state updates texts or data.
     */
    private val stateObserver: (Resource<List<Commenter>>?) -> Unit = { value ->
        val state = checkNotNull(value)
        progressView.visible = state.isLoading
        retrySection.visible = state.isError
        recyclerView.visible = state.isSuccess

        if (state.isLoading) {
            progressView.setText(Localizer.translate("Please wait..."))
        } else if (state.isError) {
            // Falls back to a translated generic message when the state carries no error text.
            messageView.text = state.error ?: Localizer.translate("Error")
            retryButton.text = Localizer.translate("Retry")
            retryButton.setOnClickListener(::onRetryClick)
        } else if (state.isSuccess) {
            setCommenters(checkNotNull(state.data))
        }
    }

    /**
     * The whole list is replaced, so every row is rebound rather than diffed.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun setCommenters(list: List<Commenter>) {
        adapter.commenters = list
        adapter.notifyDataSetChanged()
    }

    private fun onNavigationClick(v: View) {
        onBackPressed()
    }

    private fun onRetryClick(v: View) {
        viewModel.refresh()
    }

    private class CommenterAdapter(var commenters: List<Commenter>) : RecyclerView.Adapter<CommenterViewHolder>() {
        var onItemClick: ((Int) -> Unit)? = null

        override fun getItemCount() = commenters.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommenterViewHolder {
            val view = parent.inflater.inflate(R.layout.commenter_list_item, parent, false)
            return CommenterViewHolder(view).apply {
                onItemClick = this@CommenterAdapter.onItemClick
            }
        }

        override fun onBindViewHolder(holder: CommenterViewHolder, position: Int) {
            holder.bind(commenters[position])
        }
    }


    private class CommenterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textView: TextView get() = itemView.findViewById(R.id.text)
        private val unblockButton: Button get() = itemView.findViewById(R.id.button)
        private val progressView: View get() = itemView.findViewById(R.id.progress)
        var onItemClick: ((Int) -> Unit)? = null

        fun bind(item: Commenter) {
            textView.text = item.name
            // While an unblock is running, the button is disabled and the spinner is shown, which
            // blocks repeat taps on that row.
            unblockButton.enabled = !item.unblocking
            unblockButton.setText(Localizer.translate("Unblock"))
            unblockButton.setOnClickListener(::onUnblockButtonClick)
            progressView.visible = item.unblocking
        }

        private fun onUnblockButtonClick(v: View) {
            // -1 is RecyclerView.NO_POSITION; a holder that is not bound, for example while its
            // row is being removed, reports no click.
            if (bindingAdapterPosition != -1) {
                onItemClick?.invoke(bindingAdapterPosition)
            }
        }
    }
}
