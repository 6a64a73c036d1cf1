/*
 * Pairs a code with a value and loading and done flags; each factory sets one flag, the public
 * constructor sets both as given, and both flags stay mutable.
 */
package common

open class Result<T> private constructor(val code: Int, val value: T) {

    var loading = false
    var done = false

    constructor(code: Int, value: T, loading: Boolean, done: Boolean) : this(code, value) {
        this.loading = loading
        this.done = done
    }

    companion object {

        fun <T> done(code: Int, value: T): Result<T> {
            val result = Result(code, value)
            result.done = true
            return result
        }

        fun <T> loading(code: Int, value: T): Result<T> {
            val result = Result(code, value)
            result.loading = true
            return result
        }
    }

}
