/*
 * Builds the label "<translated prefix>: <code> <name>" with the code in bold. The code is left
 * out when it is null or equal to the name.
 */
package ui

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import app.debug2.Localizer
import yo.lib.mp.model.location.StationInfo

fun formatStationName(stationInfo: StationInfo): CharSequence {

    val text = SpannableStringBuilder()
    text.append(stationInfo.name)
    val code = stationInfo.simpleId
    if(code != null && stationInfo.name != code) {
        text.insert(0, code + " ")
        text.setSpan(StyleSpan(Typeface.BOLD), 0, code.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Spans shift along with text inserted before them, so only the code stays bold after this
    // prefix is added.
    text.insert(0, Localizer.translate("Weather station") + ": ")
    return text
}
