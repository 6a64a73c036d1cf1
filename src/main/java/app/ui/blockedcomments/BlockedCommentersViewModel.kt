/*
 * Loads the blocked commenters for the current commenter token and lets the user unblock them one
 * at a time. loadCommenters reports loading, error or success through state. Each unblock instead
 * reports per-row progress through changeListener. Both flows run on the main dispatcher and move
 * only the web call to the IO dispatcher, so commenters is read and changed on the main thread.
 * Uncaught exceptions go to the two exception handler classes, which reset the state or the row.
 */
package app.ui.blockedcomments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.commento.CommentoWebClient
import app.debug2.Localizer
import comments2.CommentsRepository
import common.Resource
import common.Result
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.prompt.Log2
import rs.lib.mp.event.ObservableValue

class BlockedCommentersViewModel(): ViewModel() {

    /**
     * Starts idle, and nothing is loaded until refresh or reload is called.
     */
    val state = ObservableValue<Resource<List<Commenter>>>(Resource.idle())
    /**
     * Holds the rows. It is rebuilt on each successful load and shrinks as unblocks succeed.
     */
    private val commenters = ArrayList<Commenter>()
    private val placeholders: List<Commenter> = listOf(
        Commenter().also { it.name = "name 1" },
        Commenter().also { it.name = "name 2" },
        Commenter().also { it.name = "name 3" })

    /**
     * Receives row updates from unblocking: loading with the row index while a request runs or
     * after it fails, and done once the row has been removed.
     */
    var changeListener: ((Result<Commenter>) -> Unit)? = null



    private fun loadCommenters() {
        val handler = LoadCommentersExceptionHandler(this)
        viewModelScope.launch(Dispatchers.Main + handler) {
            state.value = Resource.loading()
            val commenterToken = CommentsRepository.getCommenterToken()
            // A null or empty token ends the load with an error, and no request is made.
            if (commenterToken.isNullOrEmpty()) {
                Log2.warn("BlockedCommentersViewModel", "loadCommenters: no commenter token")
                state.value = Resource.error(Localizer.translate("Error"))
                return@launch
            }
            val web = CommentoWebClient()
            val res = withContext(Dispatchers.IO) {
                web.blockedCommenters(commenterToken)
            }
            // A null response and an unsuccessful one are handled the same way.
            if (res == null || !res.isSuccess) {
                Log2.warn("BlockedCommentersViewModel", "loadCommenters: error")
                state.value = Resource.error(Localizer.translate("Error"))
                return@launch
            }
            // The list is cleared only after a successful response, so a failed reload leaves the
            // previous rows in place.
            commenters.clear()
            for(item in res.commenters) {
                val commenter = Commenter()
                commenter.name = item.name
                commenter.commenterId = item.commenterId
                commenters.add(commenter)
            }
            state.value = Resource.success(commenters)
        }
    }

    override fun onCleared() {
        state.removeAll()
    }

    fun refresh() {
        this.loadCommenters()
    }

    fun onUnblockClick(index: Int) {
        // index must be valid in commenters at click time; the row is looked up again after the
        // network call, since removals or reloads in between shift it.
        val commenter = commenters[index]
        // The flag is set before the request so the row can show progress. The token, response and
        // exception failure paths each clear it again.
        commenter.unblocking = true
        this.changeListener?.invoke(Result.loading(index, commenter))
        val handler = UnblockExceptionHandler(commenter, this, index)
        viewModelScope.launch(Dispatchers.Main + handler) {
            val commenterToken = CommentsRepository.getCommenterToken()
            if (commenterToken.isNullOrEmpty()) {
                Log2.warn("BlockedCommentersViewModel", "loadCommenters: no commenter token")
                commenter.unblocking = false
                val row = commenters.indexOfFirst { it === commenter }
                if (row >= 0) this@BlockedCommentersViewModel.changeListener?.invoke(Result.loading(row, commenter))
                return@launch
            }
            val web = CommentoWebClient()
            val res = withContext(Dispatchers.IO) {
                web.unblockCommenter(commenterToken, commenter.commenterId)
            }
            if (res == null || !res.isSuccess) {
                commenter.unblocking = false
                val row = commenters.indexOfFirst { it === commenter }
                if (row >= 0) this@BlockedCommentersViewModel.changeListener?.invoke(Result.loading(row, commenter))
                return@launch
            }
            // The commenter is found again by identity, since a reload may have replaced the
            // objects. If it is gone, nothing is removed or reported.
            val row = commenters.indexOfFirst { it === commenter }
            if (row < 0) return@launch
            // For example, unblocking the row at index 2 removes it and sends done with 2, and the
            // rows after it move up by one.
            commenters.removeAt(row)
            this@BlockedCommentersViewModel.changeListener?.invoke(Result.done(row, commenter))
        }
    }

    /**
     * Does the same as refresh and starts a new load.
     */
    fun reload() {
        this.loadCommenters()
    }


}
