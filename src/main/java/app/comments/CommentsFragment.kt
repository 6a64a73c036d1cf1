/*
 * Shows a threaded comment list and keeps it in step with a CommentsViewModel. Top-level comments
 * become expanded CommentNode groups in the CommentsAdapter, and replies are CommentItems or
 * nested nodes inside them. loadCommentsFor must run first: it sets the lateinit adapter and view
 * model, registers observers and installs the callback lambdas through which the view model asks
 * for rows to be added, deleted or re-inserted. A row's popup menu offers reply, delete, report
 * and block. Delete removes the row at once and offers Undo in a snackbar. onDestroy unregisters
 * the observers that loadCommentsFor added.
 */
package app.comments

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.R
import com.google.android.material.snackbar.Snackbar
import common.Status
import comments2.Comment
import comments2.CommentsViewModel
import app.debug2.Localizer
import groups.AdapterItem
import app.panel.CommentItem
import app.panel.PanelCallback
import app.prompt.Log2
import android.view.ContextThemeWrapper

class CommentsFragment : Fragment() {
    /**
     * Set only by loadCommentsFor; any earlier access throws UninitializedPropertyAccessException.
     */
    internal lateinit var commentsAdapter: CommentsAdapter
    internal lateinit var viewModel: CommentsViewModel
    /**
     * Outside listener set through setOnItemUpdate; while it is null, status events are dropped.
     */
    private var onItemUpdate: ((Status) -> Unit)? = null
    private val itemObserver: (Status?) -> Unit = { status ->
        if (status != null) {
            onItemUpdate?.invoke(status)
        }
    }
    /**
     * A null list fails checkNotNull with IllegalStateException. A list is only rendered when the
     * adapter is empty, and an empty list clears it. With 3 groups shown and a 5-comment list
     * arriving, nothing changes.
     */
    private val commentsObserver: (List<Comment>?) -> Unit = { list: List<Comment>? ->
        checkNotNull(list)
        if (commentsAdapter.itemCount == 0) {
            populateComments(list)
        } else if (list.isEmpty()) {
            commentsAdapter.clear()
        }
    }

    // Replaces the item inside its parent node with an expandable node of its own.
    internal fun replaceItem(item: CommentItem): CommentNode {
        // Top-level items have no parentNode, so calling this on one throws IllegalStateException.
        val node = checkNotNull(item.parentNode)
        val position = node.positionOf(item)
        node.remove(item)
        // Passes positionOf's result straight to insertCopy, which subtracts one before inserting.
        return insertCopy(item, node, position)
    }

    // Takes the item at the given adapter position out of the list and returns it.
    private fun getItemAt(position: Int): CommentItem {
        val item = commentsAdapter.getItem(position) as CommentItem
        val node = item.parentNode
        if (node == null) {
            // A top-level row is removed together with its whole group at that adapter position.
            val group = commentsAdapter.getGroupAtAdapterPosition(position)
            commentsAdapter.removeGroup(group)
        } else {
            // An item with replies heads its own group, so the group is removed and its replies
            // leave with it. If group is null, nothing is removed.
            if (item.comment.children.isNotEmpty()) {
                item.group?.let {
                    node.remove(it)
                }
            } else {
                node.remove(item)
            }
        }
        return item
    }

    private fun findEditFragment(): AddCommentFragment? {
        // A fragment with this tag that is not an AddCommentFragment makes the cast throw
        // ClassCastException.
        val fragment = childFragmentManager.findFragmentByTag("CommentEditFragment")
        return if (fragment == null) {
            null
        } else fragment as AddCommentFragment
    }

    /**
     * A null value fails checkNotNull. Otherwise the edit fragment, if present, gets the negation
     * of the flag.
     */
    private val loadingObserver: (Boolean?) -> Unit = { signedIn: Boolean? ->
        checkNotNull(signedIn)
        findEditFragment()?.updateSendState(!signedIn)
    }

    /**
     * Shared by every CommentItem this fragment creates, so all row events come back here with the
     * row's adapter position.
     */
    private val itemListener = object : PanelCallback {
        override fun onItemShown(position: Int, item: CommentItem) {
            viewModel.onCommentItemShown(item.comment)
        }

        override fun onReply(position: Int, item: Comment) {
            Log2.debug("CommentsFragment", "onReply: pos=$position, item=$item")
            viewModel.onItemAction(position)
        }

        override fun onShowMenu(view: View, position: Int, item: Comment) {
            Log2.debug("CommentsFragment", "onShowMenu: pos=$position, item=$item")
            showCommentMenu(view, position, item)
        }

        override fun onShowMore(position: Int, item: CommentItem) {
            Log2.debug("CommentsFragment", "onShowMore: pos=$position, item=${item.comment}")
            // The flag is set and the row redrawn before the load starts, so the row changes at
            // once. The callback keeps the item, fragment and position for when the replies
            // arrive.
            item.moreShown = true
            commentsAdapter.notifyItemChanged(position)
            viewModel.loadReplies(item.comment, LoadMoreCallback(item, this@CommentsFragment, position))
        }
    }

    private fun insertCopy(item: CommentItem, node: CommentNode, position: Int): CommentNode {
        val copy = CommentNode(item)
        item.group = copy
        // A position past childCount appends. Otherwise the node goes to position - 1, so position
        // 3 with 5 children lands at index 2.
        if (position > node.childCount) {
            node.add(copy)
        } else {
            node.add(position - 1, copy)
        }
        // Expanded so the rebuilt node's children show immediately.
        copy.isExpanded = true
        return copy
    }

    /**
     * Cleared each time a delete snackbar is shown and set when its Undo is tapped.
     */
    internal var undoPending = false
    private val hex: String? get() {
        // Optional argument; null when newInstance was given no hex.
        return arguments?.getString("hex")
    }

    private val shortId: String get() {
        // Required argument; if it is missing, checkNotNull throws IllegalStateException.
        return checkNotNull(arguments?.getString("shortId"))
    }

    private fun addComment(position: Int, comment: Comment) {
        val parentId = comment.parentId
        // A comment with no parentId becomes a new expanded top-level node. A position at or
        // beyond groupCount appends it instead of inserting.
        if (parentId == null) {
            val item = CommentItem(null, comment, 1, itemListener)
            val node = CommentNode(item)
            item.group = node
            if (position >= commentsAdapter.groupCount) {
                commentsAdapter.add(node)
            } else {
                commentsAdapter.add(position, node)
            }
            node.isExpanded = true
        } else {
            // A reply expects its parent row at adapter position - 1; any other row type there
            // makes the cast throw.
            val parentItem = commentsAdapter.getItem(position - 1) as CommentItem
            val child: AdapterItem
            // A reply without children is a plain item. A reply with children gets its own node so
            // they can hang beneath it.
            if (comment.children.isEmpty()) {
                child = CommentItem(parentItem.comment, comment, parentItem.depth + 1, itemListener, parentItem.parentNode)
            } else {
                val childItem = CommentItem(parentItem.comment, comment, parentItem.depth + 1, itemListener, parentItem.parentNode)
                val node = CommentNode(childItem)
                childItem.group = node
                child = node
            }

            // The slot comes from the comment's index among the parent's children. If it is not
            // found there, the built child is discarded.
            val indexOf = parentItem.comment.children.indexOf(comment)
            if (indexOf == -1) {
                return
            }
            // If the parent item has no group, nothing is added.
            parentItem.group?.let { parent ->
                if (indexOf >= parent.groupCount) {
                    parent.add(child)
                } else {
                    parent.add(indexOf, child)
                }
                if (child is CommentNode) {
                    child.isExpanded = true
                }
            }
        }
    }

    // Puts a removed item back in place, used when a delete is undone.
    private fun insertItem(position: Int, item: CommentItem) {
        var child: AdapterItem = item
        val node = item.parentNode
        if (node == null) {
            // For a top-level item, -1 means there is no slot to restore, so nothing is done.
            if (position == -1) {
                return
            }
            val comment = item.comment
            val group = CommentNode(item)
            item.group = group

            // A top-level slot is recomputed from the comment's index in the current comments
            // list, not from position. A null list or a missing comment skips the restore.
            val list = viewModel.commentsEvent.value
            if (list == null) {
                return
            }

            val indexOf = list.indexOf(comment)
            if (indexOf == -1) {
                return
            }
            if (indexOf >= commentsAdapter.groupCount) {
                commentsAdapter.add(group)
            } else {
                commentsAdapter.add(indexOf, group)
            }
            group.isExpanded = true
            return
        }
        // An item that headed a group gets a fresh node, since its old one was removed with it.
        if (item.group != null) {
            val newNode = CommentNode(item)
            item.group = newNode
            child = newNode
        }
        // Positions at or past groupCount append rather than insert.
        if (position >= node.groupCount) {
            node.add(child)
        } else {
            node.add(position, child)
        }
        if (child is CommentNode) {
            child.isExpanded = true
        }
    }

    private fun addReplyAt(position: Int, comment: Comment) {
        if (position == -1) {
            // Position -1 puts the comment first as a bare top-level item, not wrapped in a node.
            commentsAdapter.add(0, CommentItem(null, comment, 1, itemListener, null))
            return
        }
        val item = commentsAdapter.getItem(position) as CommentItem
        // When the comment has at most one child and the row has no group yet, the row is rebuilt
        // in the same slot as an expanded node and the method returns. This uses the same position
        // - 1 rule as insertCopy.
        if (!(comment.children.size > 1 || item.group != null)) {
            // A top-level row has no parentNode here, so the call returns without change.
            val node = item.parentNode ?: return
            val itemPosition = node.positionOf(item)
            node.remove(item)
            val group = CommentNode(item)
            item.group = group
            if (itemPosition > node.childCount) {
                node.add(group)
            } else {
                node.add(itemPosition - 1, group)
            }
            group.isExpanded = true
            return
        }
        // Otherwise the reply is appended, one level deeper, to the end of the row's existing
        // node. A null or non-CommentNode group adds nothing.
        item.group?.let { node ->
            if (node is CommentNode) {
                val childItem = CommentItem(item.comment, comment, item.depth + 1, itemListener, node)
                node.add(childItem)
                return
            }
        }
    }

    /**
     * Appends without clearing first, so comments already in the adapter stay. Every comment
     * becomes an expanded top-level node, and the time taken is logged.
     */
    private fun populateComments(list: List<Comment>) {
        val currentTimeMillis = System.currentTimeMillis()
        for (comment in list) {
            val item = CommentItem(null, comment, 1, itemListener)
            val node = CommentNode(item)
            item.group = node
            commentsAdapter.add(node)
            node.isExpanded = true
        }

        Log2.debug("CommentsFragment", "populateComments: fininshed in " + (System.currentTimeMillis() - currentTimeMillis).toString() + " ms ")
    }

    internal fun removeItemFor(item: CommentItem) {
        // Both the parent node and the item's own group must be set, or checkNotNull throws.
        val node = checkNotNull(item.parentNode)
        val group = checkNotNull(item.group)
        // The node's index plus one is passed to insertCopy, which subtracts one, so the rebuilt
        // node lands in the slot of the one it replaces.
        val position = node.indexOf(group) + 1
        node.remove(group)
        insertCopy(item, node, position)
    }

    private fun sendEmail(subject: String, message: CharSequence) {
        // ACTION_SENDTO with mailto data limits the chooser to mail apps. The recipient, subject
        // and body travel as extras.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            type = "message/rfc822"
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf("abuse@company.example"))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, message)
        }
        try {
            startActivity(Intent.createChooser(intent, "Send mail..."))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * OK forwards the row position to the view model. Cancel does nothing, and the dialog cannot
     * be dismissed any other way.
     */
    private fun showConfirmDialog(position: Int, message: String) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(message)
        builder.setPositiveButton("OK") { _: DialogInterface, _: Int ->
            viewModel.onBlockUserConfirmed(position)
        }
        builder.setNegativeButton(Localizer.translate("Cancel")) { _: DialogInterface, _: Int ->

        }
        builder.setCancelable(false)
        builder.create().show()
    }

    @SuppressLint("RestrictedApi")
    private fun showCommentMenu(view: View, position: Int, comment: Comment) {
        val popupMenu: PopupMenu
        // A resource flag picks whether the popup is built with the CommentPopupMenu theme.
        if (resources.getBoolean(R.bool.use_themed_popup)) {
            val contextThemeWrapper = ContextThemeWrapper(activity, R.style.CommentPopupMenu)
            popupMenu = PopupMenu(contextThemeWrapper, view)
        } else {
            popupMenu = PopupMenu(requireActivity(), view)
        }
        popupMenu.inflate(R.menu.comment_actions)
        val menu: Menu = popupMenu.menu
        val userInfo = viewModel.userInfoLiveData.value
        // A null userInfo counts as having no commenter. Delete and Block are then hidden and
        // Report is shown.
        val hasCommenter = userInfo != null
        val item = menu.getItem(0)
        item.title = Localizer.translate("Reply")
        item.icon = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_reply)
        item.isVisible = true
        var item2 = menu.getItem(1)
        item2.title = Localizer.translate("Delete")
        item2.icon = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_delete)
        val isAuthor = userInfo?.let { comment.author.id == it.id } ?: false
        // Delete shows for moderators or the comment's author, and only when userInfo is present.
        var isVisible = (viewModel.commentPolicy.canModerate() || isAuthor) and hasCommenter
        item2.isVisible = isVisible
        var item3 = menu.getItem(2)
        item3.title = Localizer.translate("Report")
        item3.icon = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_report)
        // Report hides only when a commenter is present and is the author.
        isVisible = !hasCommenter or !isAuthor
        item3.isVisible = isVisible
        // Block is looked up by id, while the other three are taken by index 0 to 2, so the menu
        // resource must keep that order.
        var item4 = menu.findItem(R.id.action_block)
        item4.title = Localizer.format("Block {0}", comment.author.name)
        item4.icon = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_block)
        item4.isVisible = (userInfo != null && comment.author.id != userInfo.id)
        popupMenu.setOnMenuItemClickListener { menuItem: MenuItem ->
            val itemId = menuItem.itemId
            if (itemId == R.id.action_delete) {
                viewModel.onPageSelected(position)
            } else if (itemId == R.id.action_report) {
                viewModel.onReportComment(position)
            } else if (itemId == R.id.action_reply) {
                viewModel.onItemAction(position)
            } else if (itemId == R.id.action_block) {
                viewModel.onBlockUserRequested(position)
            }
            // Returning true marks every click as handled.
            true
        }
        // These view-model callbacks are reassigned on every menu show, so they capture this row's
        // anchor view for the snackbar.
        viewModel.onBlockRequested = { index: Int, message: String ->
            showConfirmDialog(index, message)
        }
        // The restore slot is taken before removal. For a top-level row it is the adapter index;
        // for a reply it is the index in its parent node of its group, if it has replies, or of
        // the item itself.
        viewModel.onPageSelected = { index: Int ->
            val target = commentsAdapter.getItem(index) as CommentItem
            val targetNode = target.parentNode
            val insertAt = if (targetNode == null) index else targetNode.indexOf(if (target.comment.children.isNotEmpty()) target.group ?: target else target)
            val removedItem = getItemAt(index)
            this.undoPending = false

            val snackbar = Snackbar.make(view, Localizer.translate("Comment deleted"), Snackbar.LENGTH_SHORT)
            val undo = Localizer.translate("Undo")
            snackbar.setAction(undo) {
                Log2.debug("CommentsFragment", "snackbar: undo")
                undoPending = true
                // Undo puts the same removed item object back at the slot found before removal.
                insertItem(insertAt, removedItem)
            }
            snackbar.addCallback(UndoSnackbarCallback(position, this@CommentsFragment, comment))
            snackbar.show()
        }
        // The helper shows the menu's items with icons forced on, anchored to the row view. This
        // helper, not popupMenu itself, displays the menu; it is restricted API, hence the
        // SuppressLint.
        val menuHelper = MenuPopupHelper(
            requireActivity(),
            popupMenu.menu as MenuBuilder, view)
        menuHelper.setForceShowIcon(true)
        menuHelper.show()
    }

    fun loadCommentsFor(commentsAdapter: CommentsAdapter) {
        this.commentsAdapter = commentsAdapter
        // The view model is scoped to the parent fragment, so it outlives this fragment.
        // requireParentFragment throws if there is no parent.
        val provider = ViewModelProviders.of(requireParentFragment())
        viewModel = provider.get(CommentsViewModel::class.java)
        viewModel.landscapeId = shortId
        viewModel.statusEvent.add(itemObserver)
        viewModel.signedInState.observe(loadingObserver)
        viewModel.onCommentsLoaded = { items: List<Comment> ->
            populateComments(items)
        }
        viewModel.commentsEvent.add(commentsObserver)
        viewModel.onReplyAdded = { index: Int, item: Comment ->
            addReplyAt(index, item)
        }
        viewModel.onReplyIndexChanged = { index: Int, item: Comment ->
            addComment(index, item)
        }
        // Registered at most once across calls. It is tied to this fragment's lifecycle, so
        // onDestroy does not remove it.
        if (!viewModel.signedInLiveData.hasObservers()) {
            viewModel.signedInLiveData.observe(this) {
                commentsAdapter.notifyDataSetChanged()
            }
        }
        viewModel.onShareRequested = { subject: String, message: CharSequence ->
            sendEmail(subject, message)
        }
        // Set before load so the load knows the optional target.
        viewModel.replyTargetId = hex
        viewModel.load()
    }

    fun getOnItemUpdate(): ((Status) -> Unit)? {
        return onItemUpdate
    }

    fun setOnItemUpdate(listener: ((Status) -> Unit)?) {
        onItemUpdate = listener
    }

    override fun onDestroy() {
        // The guard skips cleanup when loadCommentsFor never ran. Otherwise the removals undo the
        // three registrations it made.
        if (this::viewModel.isInitialized) {
            viewModel.signedInState.removeObserver(loadingObserver)
            viewModel.commentsEvent.remove(commentsObserver)
            viewModel.statusEvent.remove(itemObserver)
        }
        super.onDestroy()
    }

    companion object Factory {
        /** Lets Logger.debug write; off unless a debug build turns it on. */
        @JvmField
        var debugEnabled = false

        fun newInstance(shortLandscapeId: String, hex: String?): CommentsFragment {
            val bundle = Bundle()
            bundle.putString("shortId", shortLandscapeId)
            // Without a hex the key stays absent, so the hex property reads null.
            if (hex != null) {
                bundle.putString("hex", hex)
            }
            return CommentsFragment().apply {
                arguments = bundle
            }
        }
    }
}
