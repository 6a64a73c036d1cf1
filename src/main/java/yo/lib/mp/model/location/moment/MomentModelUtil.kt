package yo.lib.mp.model.location.moment

/**
 * Texts about a [MomentModel].
 */
object MomentModelUtil {
    /**
     * Length of the moment's day, "12:34" (hours:minutes); "24:00" for polar day, "0:00" for polar
     * night.
     */
    @JvmStatic
    fun formatDayLength(model: MomentModel): String {
        val time = model.day.getSunRiseSetTime()
        val minutes = when {
            time.sunrise != 0L && time.sunset != 0L -> {
                val length = (time.sunset - time.sunrise) / 60000L
                if (length < 0) length + 24 * 60 else length
            }
            model.astro.getSunMoonState().sun.elevation > 0 -> 24 * 60L
            else -> 0L
        }
        return "${minutes / 60}:${(minutes % 60).toString().padStart(2, '0')}"
    }
}
