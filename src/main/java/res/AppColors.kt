package res

/**
 * Colours of the app's own overlays.
 */
object AppColors {
    /**
     * The mask of the tutorial showcase around the control it points at.
     */
    @JvmField
    val showcaseColor = R.color.showcase_color
}
