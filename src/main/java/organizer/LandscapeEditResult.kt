package organizer

import app.util.Bundle2

/**
 * What the organizer hears back from an edit: the landscape edited (its id after the edit) and
 * any extras the edit hands on.
 */
class LandscapeEditResult {
    var landscapeId: String? = null
    var extra: Bundle2? = null
}
