package app.host2

import app.prompt.Log2
import rs.lib.mp.task.Task2

/**
 * The host load's log step: writes how long the start has taken so far.
 */
class AppLog : Task2() {
    override fun doStart() {
        Log2.info("Host load, ms=" + (System.currentTimeMillis() - HostApp.startTime))
        done()
    }
}
