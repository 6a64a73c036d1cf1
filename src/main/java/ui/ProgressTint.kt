package ui

import android.content.res.ColorStateList
import android.widget.ProgressBar
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Tints a progress bar's spinner and bar with a colour resource.
 */
object ProgressTint {
    @JvmStatic
    fun setColor(progressBar: ProgressBar, @ColorRes colorId: Int) {
        val tint = ColorStateList.valueOf(ContextCompat.getColor(progressBar.context, colorId))
        progressBar.indeterminateTintList = tint
        progressBar.progressTintList = tint
    }
}
