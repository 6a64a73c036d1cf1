package app.organizer

/**
 * What a property row shows: whether it is visible, and its summary (the chosen value).
 */
class PropertyState(var isVisible: Boolean, var summary: String?)
