package holiday

/**
 * The New Year look of the store screenshots: while enabled, the screenshot tool offers and names
 * its New Year shots.
 */
object NewYearMode {
    @JvmField
    var enabled = false
}
