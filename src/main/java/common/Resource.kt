/*
 * Describes one load as idle, loading, error with a message, or success with data; the private
 * constructor leaves the companion factories as the only way to build one.
 */
package common

class Resource<D>
private constructor(val state: Int, val data: D?, val error: String?) {
    val isLoading: Boolean get() = state == STATE_LOADING
    /**
     * Success with null data reports false here, so success(null) answers false to all four
     * checks.
     */
    val isSuccess: Boolean get() = state == STATE_SUCCESS && data != null
    val isError: Boolean get() = state == STATE_ERROR
    val isIdle: Boolean get() = state == STATE_IDLE

    override fun toString(): String {
        return super.toString() + ": state=" + state + ", error=" + error + ", data=" + data
    }

    companion object {
        val STATE_IDLE = 0
        val STATE_LOADING = 1
        val STATE_ERROR = 2
        val STATE_SUCCESS = 3

        fun <D> idle(): Resource<D> {
            return Resource(STATE_IDLE, null, null)
        }

        fun <D> loading(): Resource<D> {
            return Resource(STATE_LOADING, null, null)
        }

        fun <D> success(o: D): Resource<D> {
            return Resource(STATE_SUCCESS, o, null)
        }

        fun <D> error(error: String?): Resource<D> {
            return Resource(STATE_ERROR, null, error)
        }

    }
}
