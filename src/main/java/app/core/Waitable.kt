package app.core

/**
 * Something that becomes ready once, and runs the actions that wait for it then.
 */
abstract class Waitable {
    abstract fun isReady(): Boolean

    abstract fun whenReady(onReady: Action2)
}
