/*
 * Shows a rating prompt, except in the UNLIMITED edition, which goes straight to the fragment's
 * rating or store page. The vote button shows only after the rating bar changes, and a submitted
 * rating goes either to the store or to a support email, depending on ratingThreshold. While the
 * dialog is up, an idle timer writes rateSeenGmt on each tick until voting, cancelling or
 * stopRating stops it. show must run before onClick or onRatingSubmitted, because dialog is
 * lateinit and is assigned only there.
 */
package app.dialogs

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.core.AnalyticsFacade
import app.debug2.Localizer
import app.host2.HostApp
import app.main.MainFragment
import app.time.IdleTimer
import app.core.TimeUtils
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.Edition
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class RateDialog(private val fragment: MainFragment): DialogInterface.OnClickListener {
    private lateinit var dialog: AlertDialog
    /**
     * Ratings at or above this value go to the store. With 4, a 3.5 sends a support email and a
     * 4.0 opens the store.
     */
    private var ratingThreshold = 4
    private val timer = IdleTimer(2000L)
    private val timerListener = EventListener<Event2> {
        GeneralOptions.rateSeenGmt = TimeUtils.nowGmt()
    }

    init {
        timer.onTick.add(timerListener)
    }

    private val activity: MainActivity
        get() {
            return fragment.getMainActivity()
        }

    /**
     * Removing the listener as well means any later timer.start in show no longer writes
     * rateSeenGmt.
     */
    fun stopRating() {
        timer.onTick.remove(timerListener)
        timer.stop()
    }

    fun setRatingThreshold(rating: Int) {
        ratingThreshold = rating
    }

    @SuppressLint("InflateParams")
    fun show() {
        if (YoModel.edition == Edition.UNLIMITED) {
            fragment.openRatingOrStore()
            return
        }

        AnalyticsFacade.logEvent("show_rate_five_star", null)
        // When this setting is false the rating bar is hidden, so nothing can reveal the vote
        // button and the dialog can only be cancelled.
        val isFiveStarTrick = HostApp.getInstance().settings.getBoolean("five_star_trick")
        val builder = AlertDialog.Builder(activity)
        val inflater = View.inflate(activity, R.layout.five_star_dialog_layout, null)
        inflater.findViewById<TextView>(R.id.title).text = Localizer.translate("Rate YoWindow")
        val ratingBar = inflater.findViewById<View>(R.id.ratingBar) as RatingBar
        if (isFiveStarTrick) {
            ratingBar.visibility = View.VISIBLE
        } else {
            ratingBar.visibility = View.GONE
        }
        val thanks = Localizer.translate("Thank you!") + " :-)"
        inflater.findViewById<TextView>(R.id.text_thanks).text = thanks
        val rateButton = inflater.findViewById<Button>(R.id.rate_button)
        rateButton.text = Localizer.translate("Vote!")
        // The button stays hidden until the rating bar listener below reports a change.
        rateButton.visibility = View.GONE
        rateButton.setOnClickListener {
            timer.stop()
            onRatingSubmitted(ratingBar.rating)
            dialog.dismiss()
        }
        ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
            rateButton.visibility = View.VISIBLE
        }
        builder.setView(inflater)
        // Cancelling stops the timer, so rateSeenGmt keeps the value from its last tick.
        builder.setOnCancelListener { dialog -> timer.stop() }
        dialog = builder.create()
        dialog.show()
        timer.start()
    }

    /**
     * Dismisses the dialog for any button index.
     */
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun onRatingSubmitted(rating: Float) {
        // A zero rating is handled like a high one. With threshold 4, 0 and 5 open the store and 2
        // sends a support email.
        if (rating == 0f || rating >= ratingThreshold) {
            GeneralOptions.rateClickedGmt = TimeUtils.nowGmt()
            fragment.openRatingOrStore()
        } else {
            fragment.supportController.sendSupportEmail()
        }
        dialog.dismiss()
        GeneralOptions.rateSeenGmt = TimeUtils.nowGmt()
    }

    companion object

}
