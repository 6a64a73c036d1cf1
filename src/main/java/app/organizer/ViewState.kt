/*
 * Wraps a private int code (0 empty, 1 loading, 2 ready); only the loading and ready states can be
 * queried.
 */
package app.organizer

class ViewState private constructor(private var value: Int) {

    companion object {
        fun createReady(): ViewState {
            return ViewState(2)
        }

        fun createEmpty(): ViewState {
            return ViewState(0)
        }

        fun createLoading(): ViewState {
            return ViewState(1)
        }
    }

    fun isReady(): Boolean {
        return value == 2
    }

    fun isLoading(): Boolean {
        return value == 1
    }
}
