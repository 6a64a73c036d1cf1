package yo.lib.mp.model

/**
 * FREE lets the user buy a subscription; UNLIMITED comes with everything.
 */
enum class Edition {
    FREE,
    UNLIMITED,
}
