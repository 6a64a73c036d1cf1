/*
 * Loads more comments under a parent: emits a loading state, runs LoadMoreRequestCoroutine on the
 * IO dispatcher, then passes the possibly null response to deliverComments.
 */
package comments2

import common.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadMoreCoroutine(
    private val callback: (Resource<List<Comment>>) -> Unit,
    private val viewModel: CommentsViewModel,
    private val parent: Comment
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(coroutineScope: CoroutineScope) {
        callback(Resource.loading())

        val response = withContext(Dispatchers.IO) {
            LoadMoreRequestCoroutine(
                viewModel,
                parent
            ).invoke(this)
        }

        // Runs on the original context again, after withContext returns.
        viewModel.deliverComments(response, callback)
    }
}
