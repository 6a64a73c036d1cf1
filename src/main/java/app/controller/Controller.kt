package app.controller

/**
 * A controller its host keeps and disposes together with itself.
 */
interface Controller {
    fun dispose()
}
