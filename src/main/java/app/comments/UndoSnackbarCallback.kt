/*
 * When the undo snackbar closes, the comment's deletion is confirmed through the fragment's view
 * model, unless the fragment reports an undo as pending.
 */
package app.comments

import com.google.android.material.snackbar.Snackbar
import comments2.Comment
import app.prompt.Log2

class UndoSnackbarCallback internal constructor(
    private val position: Int,
    private val fragment: CommentsFragment,
    private val comment: Comment
) : Snackbar.Callback() {

    override fun onDismissed(snackbar: Snackbar?, event: Int) {
        Log2.log("CommentsFragment", "snackbar: dismissed, pos=$position, cancelled=${fragment.undoPending}")
        // Every dismiss event counts, whether timeout, swipe or replacement.
        if (!fragment.undoPending) {
            val viewModel = fragment.viewModel
            viewModel.onDeleteConfirmed(comment)
        }
    }

}
