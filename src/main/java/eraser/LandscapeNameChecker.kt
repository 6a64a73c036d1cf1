package eraser

/**
 * Tells whether a landscape name is taken by a landscape file the user has already.
 */
interface LandscapeNameChecker {
    fun isTaken(name: String): Boolean
}
