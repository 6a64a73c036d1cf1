package app.horse

/**
 * One walk of the horse: from (x, y) in vector units, after delay seconds, facing left when
 * mirrored; a disabled walk is skipped.
 */
class HorseAnimation {
    @JvmField
    var enabled = false

    @JvmField
    var mirrored = false

    @JvmField
    var delay = 0f

    @JvmField
    var x = 0f

    @JvmField
    var y = 0f
}
