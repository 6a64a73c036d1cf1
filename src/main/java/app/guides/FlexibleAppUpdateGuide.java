/*
 * Offers a flexible in-app update once per release version that remote config advertises.
 * needUpdate answers true on Lollipop or newer when the config reports the app outdated and the
 * last offered version code differs from the current release code. onLaunch asks the activity's
 * update controller for a flexible update session, and onUpdateResult records the release code as
 * offered whatever the error, then finishes unless the guide was cancelled.
 */
package app.guides;

import android.os.Build;

import com.google.android.play.core.install.model.AppUpdateType;

import app.host2.HostApp;
import app.prompt.Log2;
import app.remoteconfig.RemoteConfigController;

import rs.lib.mp.RsError;

import yo.lib.mp.model.options.GeneralOptions;

public class FlexibleAppUpdateGuide extends Guide {
    public FlexibleAppUpdateGuide(StartupTutorials host) {
        super(host);
    }

    private void onUpdateResult(RsError error) {
        Log2.info("FlexibleAppUpdateGuide.UpdateSessionCallback(), error=" + error + ", myIsCancelled=" + isCancelled());
        long versionCode = HostApp.getInstance().getSettings().getReleaseVersionCode();
        // Recorded before the cancel check, so a failed or cancelled session still counts as the
        // offer for this release.
        GeneralOptions.INSTANCE.getAppUpdate().setLastOfferVersionCode(versionCode);
        if (isCancelled()) {
            return;
        }
        finish();
    }

    public static boolean needUpdate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return false;
        }
        RemoteConfigController obj = HostApp.getInstance().getSettings();
        Log2.info("FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable()=" + obj.isOutdated() + ", release_version_code=" + obj.getReleaseVersionCode());
        if (!obj.isOutdated()){
            return false;
        }
        long versionCode = obj.getReleaseVersionCode();
        long last = GeneralOptions.INSTANCE.getAppUpdate().getLastOfferVersionCode();
        Log2.info("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=" + last);

        // Example: release code 120 with 118 last offered returns true; after the offer stores
        // 120, this returns false until the config advertises a new code.
        return last != versionCode;
    }

    @Override
    protected void onLaunch() {
        ((StartupTutorials) host).getActivityHost().getAppUpdateController().startUpdateSession(AppUpdateType.FLEXIBLE, this::onUpdateResult);
    }
}
