package eraser

/**
 * What the landscape editor answers: the landscape it saved (its id, which is its uri) and
 * whether the landscape was updated.
 */
class LandscapeResult {
    @JvmField
    var landscapeId: String? = null

    @JvmField
    var success = false
}
