/*
 * onLaunch clears the scheduled offer count to -1 and shows a dialog whose "Remind Me Later"
 * checkbox starts checked. The Add button or the image launches a LandscapeDiscoveryGuide with
 * discovery buttons, while cancelling or an outside tap calls skip. When the discovery guide
 * finishes, cancelListener treats a run with discovery disabled as a skip and then finishes this
 * guide if it is running. skip schedules the next offer from the checkbox answer unless a photo
 * landscape already exists.
 */
package app.guides;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.AnalyticsFacade;
import app.debug2.Localizer;
import app.format.LandscapeContentFragment;
import app.prompt.Log2;
import androidx.core.content.res.ResourcesCompat;
import app.tutorial.Tutorial;

import rs.lib.mp.event.EventListener;

import yo.activity.MainActivity;
import yo.app.R;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;

/**
 * Offers the user to create a photo landscape and launches the photo guide when accepted.
 */
public class PhotoLandscapeGuide extends Guide {
    private LandscapeDiscoveryGuide discoveryGuide;

    /**
     * Subscribed to the discovery guide's onFinish, so it runs whenever that guide ends.
     */
    private EventListener<Tutorial> cancelListener = new EventListener<Tutorial>() {
        @Override
        public void onEvent(Tutorial event) {
            Log2.info("cancelled=" + !discoveryGuide.discoveryEnabled);
            if (!discoveryGuide.discoveryEnabled) {
                skip();
            }
            // Cleared before finish() so a later callback never reads the finished guide.
            discoveryGuide = null;
            // finish() is only valid once the guide has started; an unstarted guide just drops the
            // discovery guide.
            if (!isRunning()) {
                return;
            }
            finish();
        }
    };

    public PhotoLandscapeGuide(StartupTutorials host) {
        super(host);
    }

    /**
     * The checkbox isn't read here; the dismiss listener that dismiss() triggers updates remindMe
     * before the discovery guide can finish.
     */
    private void onAddClicked(Dialog dialog, View v) {
        launchPhotoGuide();
        dialog.dismiss();
    }

    private void onImageClicked(CheckBox checkBox, Dialog dialog, View v) {
        remindMe = checkBox.isChecked();
        launchPhotoGuide();
        dialog.dismiss();
    }

    /**
     * Android dismisses after cancelling, so onDialogDismissed reads the same checkbox value
     * again.
     */
    private void onCancelled(CheckBox checkBox, DialogInterface dialog) {
        remindMe = checkBox.isChecked();
        skip();
    }

    private void onDialogDismissed(CheckBox checkBox, DialogInterface dialog) {
        remindMe = checkBox.isChecked();
    }

    /**
     * Decides whether skip schedules another offer.
     */
    private boolean remindMe = false;

    private void skip() {
        Log2.info("skipped, remindMe=" + remindMe);
        // Once a photo landscape exists, this returns before both the rescheduling and the
        // finish() below.
        if (GeneralOptions.INSTANCE.getWasPhotoLandscapeMade()) {
            return;
        }
        if (remindMe) {
            long sessionsCount = GeneralSettings.getActivitySessionCount();
            long delta = GeneralOptions.getOfferLaunchDelta("photoLandscape");
            // The next offer count uses the delta read before doubling. Example: delta 0 stores 2
            // and schedules at sessions+0; the next skip reads 2, stores 6 and schedules at
            // sessions+2.
            GeneralOptions.setOfferLaunchDelta("photoLandscape", (delta + 1) * 2);
            GeneralOptions.setNextOfferLaunchCount("photoLandscape", sessionsCount + delta);
        }

        if (!isRunning()) {
            return;
        }
        finish();
    }

    private void showDialog() {
        // The MainActivity is reached through the landscape window's fragment and provides the
        // inflater and resources.
        MainActivity activity = (MainActivity) ((LandscapeContentFragment) getScreen()).getFragment().getActivity();

        View layout = LayoutInflater.from(activity).inflate(R.layout.create_photo_landscape_dialog_layout, null);

        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.alert_checkbox);
        checkBox.setVisibility(View.VISIBLE);
        // Checked by default, so a plain cancel sets remindMe and schedules the next offer.
        checkBox.setChecked(true);
        checkBox.setText(Localizer.translate("Remind Me Later"));

        String summary = Localizer.translate("Add your photo to YoWindow");
        TextView siView = (TextView) layout.findViewById(R.id.summary);
        siView.setText(summary);

        AlertDialog.Builder builder = new AlertDialog.Builder(((LandscapeContentFragment) getScreen()).getContext());
        builder.setView(layout).setCancelable(true);
        final Dialog dialog = builder.create();

        Button okButton = (Button) layout.findViewById(R.id.add_button);
        okButton.setText(Localizer.translate("Add"));
        okButton.setOnClickListener((v) -> onAddClicked(dialog, v));

        ImageView imageView = (ImageView) layout.findViewById(R.id.image);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.eiffel_tower_512, null));
        imageView.setOnClickListener(v -> onImageClicked(checkBox, dialog, v));


        // An outside tap cancels, which reaches onCancelled and skip.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(d -> onCancelled(checkBox, d));
        dialog.setOnDismissListener(d -> onDialogDismissed(checkBox, d));
        dialog.show();
    }

    public void launchPhotoGuide() {
        AnalyticsFacade.logEvent("photo_landscape_button_discovery", null);
        LandscapeDiscoveryGuide d = new LandscapeDiscoveryGuide((StartupTutorials) host);
        d.setLaunchOnStart(true);
        d.title = Localizer.translate("Add your photo to YoWindow");
        d.showDiscoveryButtons = true;
        d.actionType = 2;
        d.getOnFinish().subscribe(cancelListener);
        discoveryGuide = d;
        // The reference is stored before launch so cancelListener can read discoveryEnabled when
        // the guide finishes.
        discoveryGuide.launch();
    }

    @Override
    protected void onLaunch() {
        AnalyticsFacade.logEvent("photo_landscape_guide_launch", null);
        // -1 clears any scheduled offer; only skip with remindMe set writes a new count.
        GeneralOptions.setNextOfferLaunchCount("photoLandscape", -1L);
        showDialog();
    }
}
