package app.time.range

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * A sudden warming or cooling found in the home location's forecast, as its notification shows
 * it: the title and text, the icon tinted warm or cold, the moment of the leap (GMT) and its local
 * time for the main screen to open at.
 */
class TemperatureLeap(
    private val title: String,
    private val text: String,
    @DrawableRes private val iconRes: Int,
    @ColorInt private val iconColor: Int,
    private val whenMillis: Long,
    private val time: String
) {
    fun getTitle(): String = title

    fun getText(): String = text

    fun getIconRes(): Int = iconRes

    fun getIconColor(): Int = iconColor

    fun getWhenMillis(): Long = whenMillis

    fun getTime(): String = time

    override fun toString(): String = "TemperatureLeap(title=$title, text=$text, time=$time)"
}
