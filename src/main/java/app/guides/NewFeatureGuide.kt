/*
 * Shows a one-off dialog announcing a feature when the guide is launched. The setters must run
 * before launch, because showDialog reads title, summary, image, caption and button text only
 * once, while it builds the layout. Tapping the button or the image calls the onConfirmed hook and
 * then dismisses the dialog. Every dismissal, including a back-key or outside-tap cancel, goes
 * through onDialogDismissed, which runs onDismissFinished and then finish(). doFinish cancels a
 * dialog that is still on screen, so the guide never leaves it behind.
 */
package app.guides

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.time.Clock
import app.debug2.Localizer
import settings.AppSettings.DeviceType
import app.format.LandscapeContentFragment
import app.main.MainFragment
import androidx.core.content.res.ResourcesCompat
import yo.app.R

open class NewFeatureGuide(host: StartupTutorials) : Guide(host) {
    /**
     * A null summary hides the summary view entirely instead of showing empty text.
     */
    private var summary: String? = null
    private var title: String? = null
    private var dialog: Dialog? = null
    /**
     * Resource id handed to ResourcesCompat.getDrawable at show time; set it with setImageResId
     * before launch.
     */
    private var imageResId = 0

    /**
     * Stamped just before dialog.show(); it stays 0 if the dialog was never shown, and
     * isDisplayedLongEnough then compares against 0.
     */
    private var shownAtMillis = 0L
    /**
     * Caption and button text default to translated strings and can be replaced only up to launch.
     */
    private var captionText = Localizer.translate("New")
    private var buttonText = Localizer.translate("Try")
    fun setCaptionText(captionText: String) {
        this.captionText = captionText
    }

    fun setButtonText(buttonText: String) {
        this.buttonText = buttonText
    }

    /**
     * Subclass hook, run on a button or image tap before the dialog is dismissed; the default does
     * nothing.
     */
    open fun onConfirmed() = Unit

    private fun onOkClicked() {
        onConfirmed()
    }

    /**
     * Reached through the dismiss listener, so it runs for a confirm tap and also after a cancel,
     * since a cancelled dialog is also dismissed.
     */
    private fun onDialogDismissed() {
        onDismissFinished()
        finish()
    }

    protected open fun onCancelFinished() = Unit

    protected open fun onDismissFinished() = Unit

    /**
     * The show listener is cleared first; cancel() on a showing dialog then fires onCancelFinished
     * and the dismiss path.
     */
    override fun doFinish() {
        super.doFinish()
        if (dialog == null) return
        dialog!!.setOnShowListener(null)
        if (dialog!!.isShowing) dialog!!.cancel()
    }

    override fun onLaunch() {
        showDialog()
    }

    private fun showDialog() {
        // The screen must be a LandscapeContentFragment, or this cast throws ClassCastException.
        var oa = screen as LandscapeContentFragment
        var activity = oa.activity
        var factory = AlertDialog.Builder(activity)
        var inflater = LayoutInflater.from(activity)
        var layout = inflater.inflate(R.layout.new_feature_dialog_layout, null)
        var titleView: TextView = layout.findViewById(R.id.title)
        titleView.setText(title)
        var summaryView: TextView = layout.findViewById(R.id.summary)
        summaryView.setText(summary)
        summaryView.visibility = if (summary != null) View.VISIBLE else View.GONE
        var captionTextView: TextView = layout.findViewById(R.id.caption_text)
        captionTextView.visibility = View.VISIBLE
        captionTextView.setText(captionText)

        // Being cancelable lets the back key or an outside tap close the dialog, which runs
        // onCancelFinished and then the dismiss handling.
        factory.setView(layout).setCancelable(true)
        // The dialog is created before the click listeners so that both lambdas can capture it and
        // dismiss it.
        var dialog = factory.create()
        var okButton: Button = layout.findViewById(R.id.ok_button)
        okButton.text = buttonText
        okButton.setOnClickListener {
            onOkClicked()
            dialog.dismiss()
        }

        var imageView: ImageView = layout.findViewById(R.id.image)
        imageView.setImageDrawable(ResourcesCompat.getDrawable((screen as LandscapeContentFragment).fragment.resources, imageResId, null))
        // Any orientation other than portrait counts as landscape here, including an undefined
        // one.
        var landscape = ((screen as LandscapeContentFragment).fragment as MainFragment).resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT
        // The image is hidden only on a small-screen device in landscape; a tablet in landscape or
        // a small phone in portrait still shows it.
        imageView.visibility = if ((landscape && DeviceType.isSmallScreen())) View.GONE else View.VISIBLE
        imageView.setOnClickListener {
            onOkClicked()
            dialog.dismiss()
        }
        dialog.setOnCancelListener { onCancelFinished() }
        dialog.setOnDismissListener { onDialogDismissed() }
        // Kept in the field so doFinish can cancel it later.
        this.dialog = dialog
        shownAtMillis = Clock.currentTimeMillis()
        dialog.show()
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setSummary(summary: String?) {
        this.summary = summary
    }


    fun setImageResId(imageResId: Int) {
        this.imageResId = imageResId
    }


    /**
     * Strictly more than 2000 ms must have passed: shown at 10000 and checked at 12500 gives 2500,
     * so true; checked at 12000 gives exactly 2000, so false.
     */
    fun isDisplayedLongEnough(): Boolean {
        return (Clock.currentTimeMillis() - shownAtMillis > 2000)
    }

}
