package locator

/**
 * A file by its path (an asset or a file on the device).
 */
open class PathLocator(val path: String) : Locator {
    override fun toString(): String = path
}
