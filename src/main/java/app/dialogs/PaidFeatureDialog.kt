/*
 * Shows an offer dialog for one paid feature: buying the full version, and, depending on the
 * fields, a trial or a rewarded video that unlocks the feature. Callers set the public fields, and
 * call initRewardedVideo if needed, before show, because show reads them once while it builds the
 * views. show stores the open-feature callback, inflates the layout and wires each control to a
 * companion handler that gets this instance passed in. A finished video goes through handleFinish,
 * which may open the feature and then dismisses. Every dismissal disposes the video controller and
 * enqueues null into pendingResult.
 */
package app.dialogs

import app.ads.RewardedVideoController
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.debug2.Localizer
import app.holder.DeferredQueue
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import settings.AppSettings.DeviceType
import purchase.FullVersionLauncher
import rs.lib.mp.color.ColorUtil
import app.util.StringUtils
import yo.app.R

/**
 * featureId is passed to FullVersionLauncher from both the purchase button and the image.
 */
class PaidFeatureDialog(private val fragment: Fragment, private val title: String?, private val summary: String?, private val featureId: Int) {
    /**
     * If true, the reward option is shown.
     */
    var rewardEnabled = true

    var fullVersionEnabled = true

    var dismissable = true

    /**
     * Purchase button caption.
     */
    var buttonText = Localizer.translate("Get Full Version")

    /**
     * "Not now" should be present.
     */
    var notNowVisible = true

    var dismissAction: Runnable? = null
    /**
     * Reads dialog when it is invoked, so it works only after show has assigned it. Cancelling
     * runs onCancelled (dismissAction) and then the dismiss listener.
     */
    var notNowAction = { dialog.cancel() }

    /**
     * Opens the feature: after the rewarded video finishes or from the "Try" buttons.
     */
    private lateinit var openFeatureCallback: () -> Unit
    /**
     * Gets every rewarded video result. For codes other than 6 it runs after openFeatureCallback,
     * and always before the controller is disposed and the dialog dismissed.
     */
    var finishCallback: ((RewardedVideoController.Result) -> Unit)? = null
    /**
     * -1 means no image: the image view stays hidden, gets no click handler, and no remote image
     * is loaded.
     */
    var imageResId = -1
    private var imageBaseUrl: String? = null
    private var supportedLanguages: String? = null
    /**
     * Any non-zero value shows the trial box and hides the reward box. A value of 1 shows the
     * highlighted final-day notice instead of a count.
     */
    var trialDaysLeft = 0

    /**
     * requireActivity throws when the fragment is not attached, so every use here must happen
     * while it is attached.
     */
    private val activity: FragmentActivity
        get() = fragment.requireActivity()

    private var rewardedVideoController: RewardedVideoController? = null
    var rewardDescription: String? = null
    var fullVersionDescription: String? = null
    var notNowText: String? = null
    lateinit var dialog: Dialog
    /**
     * Gets null on every dismissal, whichever way the dialog closed.
     */
    val pendingResult = DeferredQueue<Any?>()

    private val onDismissListener = DialogInterface.OnDismissListener { onDismissed(this, it) }

    private val onCancelListener = DialogInterface.OnCancelListener { onCancelled(this, it) }

    fun setImageSource(baseUrl: String?, languages: String?) {
        imageBaseUrl = baseUrl
        supportedLanguages = languages
    }

    /**
     * Throws when no controller exists. The watch button only calls this when a controller existed
     * at show time, and onDismissed clears it.
     */
    private fun playRewardedVideo() {
        checkNotNull(rewardedVideoController).play()
    }

    /**
     * Must run before show: show checks whether a controller exists to choose between the video
     * button and a plain Try button.
     */
    fun initRewardedVideo() {
        val controller = RewardedVideoController(activity)
        controller.events.add { event(this, it.result) }
        rewardedVideoController = controller
    }

    /**
     * Example: a result with code 6 skips opening the feature, and any other code opens it. Either
     * way the controller is disposed and cleared before dismiss, so the dismiss listener's
     * optional dispose does nothing a second time.
     */
    private fun handleFinish(result: RewardedVideoController.Result) {
        if (result.code != 6) {
            openFeatureCallback()
        }
        finishCallback?.let {
            it(result)
        }
        checkNotNull(rewardedVideoController).dispose()
        rewardedVideoController = null
        dialog.dismiss()
    }

    fun show(openFeatureCallback: () -> Unit) {
        this.openFeatureCallback = openFeatureCallback

        val layout = R.layout.paid_feature_dialog_layout
        val view = LayoutInflater.from(activity).inflate(layout, null)
        val o = activity.resources.configuration.orientation
        val isPortrait = (o == Configuration.ORIENTATION_PORTRAIT)
        // The branding box and the app name text appear only when the reward option is off.
        view.findViewById<View>(R.id.yowindow_box).visibility = if (rewardEnabled) View.GONE else View.VISIBLE
        if (!rewardEnabled) {
            val s = Localizer.translate("YoWindow Weather")
            view.findViewById<View>(R.id.app_name).let {
                it as TextView
                it.text = s
            }
        }

        val titleTextView = view.findViewById<TextView>(R.id.title)
        titleTextView.visibility = if (title != null) View.VISIBLE else View.GONE
        title?.let { titleTextView.text = it }

        val summaryTextView = view.findViewById<TextView>(R.id.summary)
        // The summary, like the image below, is hidden on tablets in landscape.
        summaryTextView.visibility = if (summary != null && (isPortrait || !DeviceType.isTablet)) View.VISIBLE else View.GONE
        summary?.let { summaryTextView.text = it }
        val fullVersionDescription_ = fullVersionDescription ?: Localizer.translate("Remove limitations")
        val fullVersionDescriptionTextView = view.findViewById<TextView>(R.id.full_version_description)
        // The description text is filled in but always left hidden.
        fullVersionDescriptionTextView.visibility = View.GONE
        fullVersionDescriptionTextView.text = fullVersionDescription_

        val builder = AlertDialog.Builder(activity)
        builder
                .setView(view)
                .setCancelable(true)
        dialog = builder.create()
        dialog.setOnDismissListener(onDismissListener)
        dialog.setOnCancelListener(onCancelListener)
        val addButton = view.findViewById<Button>(R.id.add_button)
        (addButton as MaterialButton).text = buttonText
        addButton.setOnClickListener { onAddButtonClick(this, it) }
        val imageView = view.findViewById<ImageView>(R.id.image)
        if (imageResId != -1) {
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, imageResId))
            imageView.setOnClickListener { onImageClick(this, it) }
        }
        imageView.visibility = if (imageResId != -1 && (isPortrait || !DeviceType.isTablet)) View.VISIBLE else View.GONE
        // Example: a "uk" locale is treated as "ru". With supportedLanguages "en,de", "de" stays
        // "de" and "fr" falls back to "en". With "de,fr", "it" ends as null. A null list also
        // gives null, and then no remote image is loaded.
        val locale = checkNotNull(Localizer.getCurrentLocale())
        var language: String? = Localizer.getLanguageCode(locale)
        if (language == "uk") {
            language = "ru"
        }
        val s = supportedLanguages
        if (s == null) {
            language = null
        } else {
            // Entries are not trimmed, so "en, de" yields " de", which never matches.
            val languages = s.split(",".toRegex()).toTypedArray()
            if (!StringUtils.contains(languages, language)) {
                language = null
            }
            if (language == null && StringUtils.contains(languages, "en")) {
                language = "en"
            }
        }
        if (language != null && imageResId != -1) {
            // Example: base ".../img" and language "de" give ".../img/de.jpg".
            val url = imageBaseUrl + "/" + language + ".jpg"
            // The local drawable serves as placeholder while the remote image loads; without a
            // drawable id no remote image is loaded.
            Picasso.get().load(url).fit().placeholder(imageResId).into(imageView)
        }

        val isTrialOffer = trialDaysLeft != 0
        view.findViewById<View>(R.id.trial_box).visibility = if (isTrialOffer) View.VISIBLE else View.GONE

        if (isTrialOffer) {
            val trialInfoTextView = view.findViewById<TextView>(R.id.trial_days_left_notice)
            // Example: 3 gives "Days left: 3". A value of 1 gives "Final day" in white on a
            // coloured background.
            val daysStr = if (trialDaysLeft == 1) {
                val final_day = Localizer.translate("Final day")
                trialInfoTextView.setBackgroundColor(ColorUtil.toArgb(0xAF1900))
                trialInfoTextView.setTextColor(Color.WHITE)
                final_day
            } else {
                Localizer.translate("Days left:") + " " + trialDaysLeft
            }
            trialInfoTextView.text = daysStr

            val tryButton = view.findViewById<Button>(R.id.try_button)
            tryButton.text = Localizer.translate("Try")
            // Try opens the feature at once and dismisses, which also enqueues null into
            // pendingResult.
            tryButton.setOnClickListener { onTryClick(openFeatureCallback, dialog, it) }
        }

        val rewardBox = view.findViewById<View>(R.id.reward_box)
        rewardBox.visibility = if (rewardEnabled) View.VISIBLE else View.GONE
        if (rewardEnabled) {
            // This overrides the previous line, so the reward box shows only when the reward
            // option is on and there is no trial.
            rewardBox.visibility = if (!isTrialOffer) View.VISIBLE else View.GONE
            if (!isTrialOffer) {
                val watchRewardTextView = view.findViewById<TextView>(R.id.watch_reward_text)
                watchRewardTextView.text = rewardDescription ?: Localizer.translate("Watch a short video to unlock the feature")
                // Captured at show time. If initRewardedVideo has not been called by then, this
                // button acts as a plain Try for the life of the dialog.
                val hasRewardedVideo = rewardedVideoController != null
                watchRewardTextView.visibility = if (hasRewardedVideo) View.VISIBLE else View.GONE
                val watchRewardVideoButton = view.findViewById<Button>(R.id.watch_reward_video)
                val watchRewardVideoButtonM = watchRewardVideoButton as MaterialButton
                watchRewardVideoButtonM.text = if (hasRewardedVideo) Localizer.instance.watchAdText else Localizer.translate("Try")
                if (hasRewardedVideo) {
                    watchRewardVideoButtonM.icon = ContextCompat.getDrawable(activity, R.drawable.ic_play_circle_outline_white_24dp)
                }
                watchRewardVideoButton.setOnClickListener {
                    onWatchRewardClick(hasRewardedVideo, this, openFeatureCallback, dialog, it)
                }
            }
        }
        val notNowText = SpannableString(this.notNowText ?: Localizer.translate("Not now"))
        // The underline spans the whole text, whether custom or default.
        notNowText.setSpan(UnderlineSpan(), 0, notNowText.length, 0)
        val notNowTextView = view.findViewById<TextView>(R.id.not_now)
        notNowTextView.visibility = if (notNowVisible) View.VISIBLE else View.GONE
        notNowTextView.text = notNowText
        notNowTextView.setOnClickListener { onNotNowClick(this, it) }
        // An outside touch cancels, so dismissAction runs before the dismiss listener.
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    companion object {
        private fun onDismissed(self: PaidFeatureDialog, dialog: DialogInterface) {
            // Runs on every way the dialog closes, so a video still pending is abandoned when the
            // user leaves.
            self.rewardedVideoController?.dispose()
            self.rewardedVideoController = null
            self.pendingResult.enqueue(null)
        }

        /**
         * call specified runnable
         */
        private fun onCancelled(self: PaidFeatureDialog, dialog: DialogInterface) {
            // Runs only on cancellation (back press, outside touch, the default notNowAction). It
            // does not run when Try or a finished video call dismiss directly.
            self.dismissAction?.run()
        }

        /**
         * Relays each controller event into handleFinish, which ends the dialog.
         */
        private fun event(self: PaidFeatureDialog, result: RewardedVideoController.Result) {
            self.handleFinish(result)
        }

        private fun onAddButtonClick(self: PaidFeatureDialog, it: View) {
            // Opening the purchase flow leaves the dialog open.
            FullVersionLauncher.open(self.activity, self.featureId)
        }

        private fun onImageClick(self: PaidFeatureDialog, it: View) {
            FullVersionLauncher.open(self.activity, self.featureId)
        }

        private fun onTryClick(openFeatureCallback: () -> Unit, dialog: Dialog, it: View) {
            openFeatureCallback()
            dialog.dismiss()
        }

        private fun onWatchRewardClick(isRewardedVideoEnabled: Boolean, self: PaidFeatureDialog, openFeatureCallback: () -> Unit, dialog: Dialog, it: View) {
            // With a video, the dialog stays open while it plays, and handleFinish closes it
            // afterwards. Without one, the button behaves like Try.
            if (isRewardedVideoEnabled) {
                self.playRewardedVideo()
                return
            }
            openFeatureCallback()
            dialog.dismiss()
        }

        private fun onNotNowClick(self: PaidFeatureDialog, it: View) {
            self.notNowAction()
        }
    }
}
