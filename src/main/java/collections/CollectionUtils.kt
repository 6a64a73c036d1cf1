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
