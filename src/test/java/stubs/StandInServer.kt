package stubs

import java.io.File
import java.net.Socket

/**
 * Starts a stand-in server of stubs/ (a python3 script) on this machine, once per test run, and
 * waits until it listens on its port.
 */
object StandInServer {
    fun start(script: String, port: Int) {
        if (isListening(port)) return
        val process = ProcessBuilder("python3", File(script).absolutePath, "--port", port.toString())
            .inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 10000
        while (!isListening(port)) {
            check(System.currentTimeMillis() < end) { "$script did not start" }
            Thread.sleep(50)
        }
    }

    private fun isListening(port: Int): Boolean = try {
        Socket("localhost", port).close()
        true
    } catch (e: Exception) {
        false
    }
}
