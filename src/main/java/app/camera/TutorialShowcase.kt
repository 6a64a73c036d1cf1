/*
 * Builds a spotlight tutorial overlay that highlights one view with a "Create landscape from your
 * photo" hint and reports back when the user dismisses it. The view is only built and returned;
 * showing it is left to the caller, and the onDismiss lambda is its only link back.
 */
package app.camera

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat
import app.compat.DisplayUtil
import app.debug2.Localizer
import res.AppColors
import uk.co.deanwild.materialshowcaseview.IShowcaseListener
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

object TutorialShowcase {
  @JvmStatic
  fun createShowcase(activity: Activity, target: View, onDismiss: () -> Unit): MaterialShowcaseView {
    val color = ContextCompat.getColor(activity, AppColors.showcaseColor)
    // The highlight circle's radius is half of 48dp converted to pixels.
    val radius = DisplayUtil.dpToPx(activity, 48) / 2
    return MaterialShowcaseView.Builder(activity)
      .setTarget(target)
      .setContentText(Localizer.translate("Create landscape from your photo"))
      .setMaskColour(color)
      .setDismissOnTouch(true)
      .setRadius(radius)
      .setListener(object : IShowcaseListener {
        override fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView?) {}

        override fun onShowcaseDismissed(showcaseView: MaterialShowcaseView?) {
          onDismiss()
        }
      })
      .build()
  }
}
