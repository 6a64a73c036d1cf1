package app.core

/**
 * An action without arguments, posted to a thread or run when something completes.
 */
fun interface Action2 {
    fun run()
}
