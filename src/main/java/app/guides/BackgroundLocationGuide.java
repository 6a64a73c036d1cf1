/*
 * Offers the background-location permission dialog on Android Q or newer when widgets or a resumed
 * activity need the current location but ACCESS_BACKGROUND_LOCATION is not granted. shouldShow
 * resets the shared timestamp once the permission is granted, and otherwise requires the show
 * flag, two days since the last offer, geo-location turned on, and a home widget controller or a
 * resumed activity. onLaunch picks a message by which of those is present, shows a
 * BackgroundLocationDialog with its checkbox, and stamps the time. The dialog's one-shot finish
 * listener stores the checkbox answer as the show flag and finishes the guide. doFinish cancels an
 * open dialog when the guide is cancelled.
 */
package app.guides;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

import app.debug2.Localizer;
import app.host2.BackgroundLocationDialog;
import app.host2.HostApp;
import app.core.TimeUtils;

import rs.lib.mp.event.EventListener;

import yo.lib.mp.model.options.GeneralOptions;

public class BackgroundLocationGuide extends Guide {
    private BackgroundLocationDialog locationWizard;

    public static boolean shouldShow(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }

        // This check comes before the show flag, so granting the permission resets the timestamp
        // even while the guide is turned off.
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // permission granted, reset timestamp
            GeneralOptions.INSTANCE.getBackgroundLocationDisabledGuide().setTimestamp(0);
            return false;
        }

        GeneralOptions g = GeneralOptions.INSTANCE;
        if (!g.getBackgroundLocationDisabledGuide().getToShow()) {
            return false;
        }

        long now = TimeUtils.nowGmt();
        long stamp = g.getBackgroundLocationDisabledGuide().getTimestamp();
        if (!TimeUtils.isUnset(stamp)) {
            long wait = now - stamp;
            // Example: 30 hours after the last offer the wait is below 48 hours, so the guide
            // stays hidden.
            if (wait < DateUtils.DAY_IN_MILLIS * 2) {
                return false;
            }
        }

        boolean hasWidgets = HostApp.getInstance().getWidgetHost().findHomeController() != null;
        // The wallpaper case is inferred from HostApp.hasResumedActivities(), with no separate
        // wallpaper check.
        boolean hasWallpaper = HostApp.getInstance().hasResumedActivities();
        return HostApp.getInstance().getModel().getLocationManager().isGeoLocationEnabled() && (hasWallpaper || hasWidgets);
    }

    public BackgroundLocationGuide(StartupTutorials host) {
        super(host);
    }

    @Override
    protected void doFinish() {
        super.doFinish();

        if (isCancelled()) {
            if (locationWizard != null) {
                locationWizard.cancel();
                locationWizard = null;
            }
        }
    }

    @Override
    protected void onLaunch() {
        locationWizard = new BackgroundLocationDialog(((StartupTutorials) host).getActivityHost().getPermissionUiController(), 2);
        String info;
        boolean hasWidgets = HostApp.getInstance().getWidgetHost().findHomeController() != null;
        boolean hasWallpaper = HostApp.getInstance().hasResumedActivities();
        // Widgets take precedence over the wallpaper message; shouldShow only approves when one of
        // them is present, and if neither is present at launch this throws IllegalStateException.
        if (hasWidgets) {
            info = Localizer.translate("YoWindow widgets are not able to display your current location.");
        } else if (hasWallpaper) {
            info = Localizer.translate("YoWindow Wallpaper is not able to display your current location.");
        } else {
            throw new IllegalStateException("no wallpaper or widgets found");
        }

        locationWizard.setMessage(info);
        locationWizard.setCheckboxVisible(true);
        locationWizard.onFinish.addOnce(wizardListener);
        locationWizard.show();

        // Stamped at launch, so the two-day cooldown counts from when the dialog appeared.
        long now = TimeUtils.nowGmt();
        GeneralOptions.INSTANCE.getBackgroundLocationDisabledGuide().setTimestamp(now);
    }

    private EventListener wizardListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            // showAgain is read before the dialog reference is dropped and is saved even when the
            // guide was cancelled.
            GeneralOptions.INSTANCE.getBackgroundLocationDisabledGuide().setToShow(locationWizard.showAgain);
            locationWizard = null;

            if (isCancelled()) {
                return;
            }
            finish();
        }
    };
}
