/*
 * Offers the full version at a discount. Subscription-powered licenses get the sale screen opened
 * directly; all others get a dialog built in showSaleDialog. The dialog's checkbox feeds
 * remindLater, which the handlers read when the dialog is cancelled or dismissed. A cancel goes
 * through onSkipOffer, which may reschedule the offer and then finishes the guide. Showing the
 * dialog marks the host busy and the dismiss handler ends that operation, while the next-launch
 * count and launch delta stored under "sale" in GeneralOptions carry the schedule between
 * launches.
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

import app.format.LandscapeContentFragment;
import app.main.MainFragment;
import app.prompt.Log2;
import purchase.FullVersionLauncher;
import app.util.StringUtils;

import com.squareup.picasso.Picasso;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;

import app.debug2.Localizer;

public class SaleDialogController extends Guide {
    /**
     * Mirrors the dialog's "Remind Me Later" checkbox, which starts out checked.
     */
    private boolean remindLater = false;
    /**
     * True when the stored next-launch count was 0 at the moment the dialog was built.
     */
    private boolean firstOfferShown;

    public SaleDialogController(StartupTutorials instance) {
        super(instance);
    }

    @Override
    protected void doStart() {
        showSaleIfAllowed();
    }

    private void onGetFullVersionClick(Dialog d, View v) {
        openStore();
        // Dismissing runs onDismissed only. The cancel listener, and with it onSkipOffer, runs
        // just for a cancellation such as a back press or an outside touch.
        d.dismiss();
    }

    private void onImageClicked(CheckBox alertCheckBox, Dialog d, View v) {
        remindLater = alertCheckBox.isChecked();
        openStore();
        d.dismiss();
    }

    /**
     * Reached through the cancel listener, which also fires on an outside touch because
     * setCanceledOnTouchOutside is enabled.
     */
    private void onCancelled(CheckBox alertCheckBox, DialogInterface dialog) {
        remindLater = alertCheckBox.isChecked();
        onSkipOffer();
    }

    private void onDismissed(CheckBox checkBox, MainFragment owner, DialogInterface dialog) {
        remindLater = checkBox.isChecked();
        // Balances the acquireBusy call made just before the dialog was shown.
        owner.endOperation();
    }

    private void onSkipOffer() {
        Log2.log("skipped, remindMe=" + remindLater);
        if (remindLater) {
            // Example: with 10 sessions and a delta of 3, the next offer is set for session 13 and
            // the delta becomes 6, so each postponement waits twice as long as the last.
            long size = GeneralSettings.getActivitySessionCount();
            long delta = GeneralOptions.getOfferLaunchDelta("sale");
            GeneralOptions.setOfferLaunchDelta("sale", delta * 2);
            GeneralOptions.setNextOfferLaunchCount("sale", size + delta);
        }

        // Runs whether or not the offer was postponed.
        finish();
    }

    private void openStore() {
        FullVersionLauncher.openSale(((StartupTutorials) host).getActivityHost().requireActivity(), false);
    }

    private void showSaleDialog() {
        firstOfferShown = GeneralOptions.getNextOfferLaunchCount("sale") == 0;
        // Overwritten with -1 before anything is shown.
        GeneralOptions.setNextOfferLaunchCount("sale", -1);
        View dialogView = LayoutInflater.from(((LandscapeContentFragment)getScreen()).getFragment().getActivity()).inflate(R.layout.sale_dialog_layout, null);
        long sale = YoModel.remoteConfig.getDiscountPercent();

        ((TextView)dialogView.findViewById(R.id.name)).setText("YoWindow" + " - " + Localizer.translate("Full Version"));
        ((TextView)dialogView.findViewById(R.id.sale)).setText(Localizer.format("Sale! {0}% off", "" + sale));

        String s = Localizer.translate("No ads, no limitations, all landscapes available");
        String phrase = s + "\n- " + Localizer.translate("Forecast in notification area");
        TextView textView = (TextView)dialogView.findViewById(R.id.summary);
        // When the notification-forecast phrase has its own translation, the summary becomes three
        // bulleted lines. Otherwise it is the general line followed by one bulleted forecast line.
        if (Localizer.getTranslation("Forecast in notification area") != null) {
            s = "- " + Localizer.translate("No advertising") + "\n- " + Localizer.translate("All landscapes available") + "\n- " + Localizer.translate("Forecast in notification area");
        }
        else {
            s = phrase;
        }
        textView.setText(s);
        CheckBox alertCheckBox = (CheckBox)dialogView.findViewById(R.id.alert_checkbox);
        alertCheckBox.setVisibility(View.VISIBLE);
        alertCheckBox.setChecked(true);
        alertCheckBox.setText(Localizer.translate("Remind Me Later"));
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(((LandscapeContentFragment)getScreen()).getActivity());
        dialogBuilder.setView(dialogView).setCancelable(true);
        Dialog dialog = dialogBuilder.create();
        Button addButton = (Button)dialogView.findViewById(R.id.add_button);
        addButton.setText(Localizer.translate("Get Full Version"));
        addButton.setOnClickListener((v)-> onGetFullVersionClick(dialog, v));

        ImageView offerImage = (ImageView)dialogView.findViewById(R.id.image);
        offerImage.setOnClickListener( (v) -> onImageClicked(alertCheckBox, dialog, v));
        // Built from the discount percent; a language code and a png suffix are appended below.
        String imageUrl = "http://weatherapp.example/img/forever/" + "sale" + sale;
        s = Localizer.getLanguageCode(Localizer.getCurrentLocale());
        // Ukrainian uses the Russian image, and any code outside the list falls back to English.
        if ("uk".equals(s)) {
            s = "ru";
        }

        String[] list = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr".split(",");
        if (!StringUtils.INSTANCE.contains(list, s)) {
            s = "en";
        }

        imageUrl += "/" + s + ".png";
        // Picasso shows the app icon as a placeholder until the image loads, then fits the image
        // to the view.
        Picasso.get().load(imageUrl).fit().placeholder(R.drawable.ic_yowindow).into(offerImage);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener( (di)-> onCancelled(alertCheckBox, di));
        MainFragment mainFragment = ((StartupTutorials) host).getActivityHost();
        dialog.setOnDismissListener( (di)-> onDismissed(alertCheckBox, mainFragment, di));
        // Pairs with endOperation in onDismissed.
        mainFragment.acquireBusy();
        dialog.show();
    }

    private void showSaleIfAllowed() {
        MainFragment mainFragment = ((StartupTutorials)host).getActivityHost();
        // Subscription-powered licenses skip the dialog and go straight to the sale screen; this
        // branch does not call finish.
        if (YoModel.INSTANCE.getLicenseManager().isSubscriptionPowered()) {
            FullVersionLauncher.openSale(mainFragment.requireActivity(), false);
            return;
        }

        showSaleDialog();
    }
}
