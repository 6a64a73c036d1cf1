/*
 * Shows a welcome dialog for an egg hunt and finishes the guide when that dialog closes.
 * showDialog logs a "pelsaLix" analytics event, marks the welcome as seen in PelsaLixOptions, and
 * fills a shared feature-dialog layout with a title, a summary naming 15 eggs and an egg image,
 * with the caption hidden. The Start button and the image both only dismiss the dialog, and every
 * way of dismissing runs the supplied callback. onLaunch passes finish as that callback, while the
 * public showDialog also accepts null, in which case dismissal runs nothing more.
 */
package app.guides;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.AnalyticsFacade;
import app.debug2.Localizer;
import app.format.LandscapeContentFragment;
import app.main.MainFragment;
import androidx.core.content.res.ResourcesCompat;

import java.util.HashMap;
import java.util.Map;

import yo.app.R;
import yo.lib.mp.model.options.PelsaLixOptions;

/**
 * Easter Egg hunt tutorial.
 */
public class PelsaLixGuide extends Guide {
    public PelsaLixGuide(StartupTutorials host) {
        super(host);
    }

    private void onDismissed() {
        finish();
    }

    /**
     * Static because it only closes the dialog; the guide is finished through the dismiss callback
     * instead.
     */
    private static void onStartClicked(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void onImageClicked(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void onDialogDismissed(Runnable onDismiss, DialogInterface dialog) {
        // With a null callback, dismissal only closes the dialog.
        if (onDismiss != null) {
            onDismiss.run();
        }
    }

    public void showDialog(Runnable onDismiss) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("action", "welcome");
        AnalyticsFacade.logEvent("pelsaLix", eventParams);
        MainFragment mainFragment = ((StartupTutorials) host).getActivityHost();
        LandscapeContentFragment appWindow = (LandscapeContentFragment) getScreen();
        // Marked as seen as soon as the dialog is built, before the user responds.
        PelsaLixOptions.INSTANCE.getPelsaLixModel().setWelcomeSeen(true);
        String title = Localizer.translate("Easter egg hunt");
        int eggCount = 15;
        // eggCount fills the {0} placeholder, so the summary reads "...find 15 eggs...".
        String summary = Localizer.format("Try to find {0} eggs we have hidden in YoWindow", String.valueOf(eggCount));

        View layout = LayoutInflater.from(mainFragment.getThemedContext()).inflate(R.layout.new_feature_dialog_layout, null);

        TextView titleView = (TextView) layout.findViewById(R.id.title);
        titleView.setText(title);

        TextView siView = (TextView) layout.findViewById(R.id.summary);
        siView.setText(summary);

        TextView captionView = (TextView) layout.findViewById(R.id.caption_text);
        captionView.setVisibility(View.GONE);

        // The builder uses the landscape window's context, while the layout was inflated with the
        // main fragment's themed context.
        AlertDialog.Builder builder = new AlertDialog.Builder(appWindow.getContext());
        builder.setView(layout).setCancelable(true);
        final Dialog dialog = builder.create();

        Button okButton = (Button) layout.findViewById(R.id.ok_button);
        okButton.setText(Localizer.translate("Start"));
        okButton.setOnClickListener((v) -> PelsaLixGuide.onStartClicked(dialog, v));

        ImageView imageView = (ImageView) layout.findViewById(R.id.image);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(mainFragment.getResources(), R.drawable.egg_hunt_512, null));
        imageView.setOnClickListener((v) -> onImageClicked(dialog, v));

        // Outside taps are ignored, but Back still cancels the dialog because it is cancelable,
        // which dismisses it and runs the callback.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener((d) -> onDialogDismissed(onDismiss, d));
        dialog.show();
    }


    @Override
    protected void onLaunch() {
        showDialog(this::onDismissed);
    }
}
