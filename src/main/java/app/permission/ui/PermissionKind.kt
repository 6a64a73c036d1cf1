package app.permission.ui

/**
 * Why the storage permission wizard asks for access; each kind has its own explanation.
 */
enum class PermissionKind {
    SAVE_LANDSCAPE,
    RESTORATION,
    MIGRATION
}
