package yo.lib.mp.model.landscape

/**
 * What changed in a [LandscapeInfo] since its last validation.
 */
class LandscapeInfoDelta(@JvmField val info: LandscapeInfo) {
    @JvmField
    var all = false
    @JvmField
    var manifest = false
    /**
     * The change was mirrored from the main info, so it is not pushed back to it.
     */
    @JvmField
    var isThreadCopy = false

    val isModified: Boolean
        get() = all || manifest

    override fun toString(): String {
        return "id=${info.id}, all=$all, manifest=$manifest, isThreadCopy=$isThreadCopy"
    }
}
