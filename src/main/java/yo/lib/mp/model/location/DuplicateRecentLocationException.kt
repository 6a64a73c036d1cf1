package yo.lib.mp.model.location

/**
 * A location that is already among the recent locations was added to them again.
 */
class DuplicateRecentLocationException(message: String) : IllegalStateException(message)
