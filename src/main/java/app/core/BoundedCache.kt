package app.core

import app.collections.ParamMap

/**
 * Caps a ParamMap at maxSize entries by calling removeOldest before each put; n of 0 or less keeps
 * the cap at 1.
 */
class BoundedCache(n: Int) : ParamMap<Any, Any?>() {

    private var maxSize: Int = 1

    init {
        if (n > 0) {
            setMaxSize(n)
        }
    }

    private fun setMaxSize(n: Int) {
        if (n < 1) {
            Logger.severe("Unexpected n value, n=$n")
            return
        }
        this.maxSize = n
    }

    override fun put(key: Any, value: Any?) {
        // Limits evictions to 100 per put, so a map that does not shrink ends the loop with a log.
        var k = 100
        while (size() >= maxSize) {
            if (k-- <= 0) {
                Logger.severe("infinite loop in QueueCache")
                break
            }
            removeOldest()
        }
        super.put(key, value)
    }
}
