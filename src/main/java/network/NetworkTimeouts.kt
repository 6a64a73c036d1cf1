package network

/**
 * Timeouts of the app's HTTP client.
 */
object NetworkTimeouts {
    const val CONNECT_TIMEOUT_MS = 15_000L
    const val READ_TIMEOUT_MS = 30_000L
    const val WRITE_TIMEOUT_MS = 30_000L
}
