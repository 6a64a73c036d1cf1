/*
 * Landscape item in the near category that starts lockable with its title hidden.
 */
package app.organizer

class NearbyLandscapeItem(id: String): LandscapeViewItem("near", id) {
    @JvmField var hasManifest = false
    @JvmField var fromServer = false

    init {
        showTitle = false
        isLockable = true
    }

    public override fun clone(): Any = super.clone()
}
