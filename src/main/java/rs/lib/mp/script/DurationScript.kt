/*
 * Finishes itself once the elapsed times passed to doTick add up to at least duration; each start
 * resets the count.
 */
package rs.lib.mp.script

class DurationScript(
    var duration: Long = 1000
) : Script() {
    private var elapsed = 0L

    override fun doStart() {
        elapsed = 0L
    }

    override fun doTick(elapsedMs: Long) {
        elapsed += elapsedMs
        if (elapsed >= duration) {
            finish()
        }
    }
}
