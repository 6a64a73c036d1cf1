package collections

/**
 * Walks a collection with a reusable task object that holds the current item.
 */
object CollectionUtils {
    /**
     * Runs the task once for each item, in order.
     */
    @JvmStatic
    fun <T : Any> forEach(items: Iterable<T>, task: ItemTask<T>) {
        for (item in items) {
            task.item = item
            task.run()
        }
    }

    /**
     * The first item the matcher accepts, or null.
     */
    @JvmStatic
    fun <T : Any> find(items: Iterable<T>, matcher: Matcher<T>): T? {
        for (item in items) {
            if (matcher.test(item)) return item
        }
        return null
    }

    /**
     * The index of the first item the matcher accepts, or -1.
     */
    @JvmStatic
    fun <T : Any> indexOf(items: List<T>, matcher: Matcher<T>): Int {
        for (i in items.indices) {
            if (matcher.test(items[i])) return i
        }
        return -1
    }

    abstract class ItemTask<T : Any> {
        lateinit var item: T

        abstract fun run()
    }

    abstract class Matcher<T : Any> {
        lateinit var item: T

        protected abstract fun matches(): Boolean

        internal fun test(item: T): Boolean {
            this.item = item
            return matches()
        }
    }
}
