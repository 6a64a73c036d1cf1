package stubs

import java.io.File
import java.net.Socket

/**
 * Starts a stand-in server of stubs/ (a python3 script) on this machine, once per test run, and
 * waits until it listens on its port. It runs on Debian's python3 where the machine has it, whose
 * python3-pil the sky mask reads JPEG with; else on the python3 of the PATH.
 */
object StandInServer {
    fun start(script: String, port: Int) {
        if (isListening(port)) return
        val process = ProcessBuilder(python, File(script).absolutePath, "--port", port.toString())
            .inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 10000
        while (!isListening(port)) {
            check(System.currentTimeMillis() < end) { "$script did not start" }
            Thread.sleep(50)
        }
    }

    private val python = if (File("/usr/bin/python3").exists()) "/usr/bin/python3" else "python3"

    private fun isListening(port: Int): Boolean = try {
        Socket("localhost", port).close()
        true
    } catch (e: Exception) {
        false
    }
}
