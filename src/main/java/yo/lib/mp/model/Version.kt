package yo.lib.mp.model

/**
 * Whether this build is a release build; the host sets it at start.
 */
object Version {
    @JvmField
    var RELEASE = false
}
