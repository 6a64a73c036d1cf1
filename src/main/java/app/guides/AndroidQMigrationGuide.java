/*
 * Decides whether to offer moving user-authored landscapes into storage that Android 10 and later
 * permit, and runs that offer. shouldShow passes only on Android Q or newer, when the persisted
 * show flag is on, the landscapes are not yet moved, at least a day has passed since the last
 * offer, read-storage permission is held, and LandscapeStorage directory 1 lists at least one
 * landscape. onLaunch opens a StoragePermissionWizard of the migration kind and stamps the offer
 * time. The wizard's one-shot result listener saves the user's show-again choice, finishes the
 * guide, and starts the move task on OK. doFinish cancels a still-open wizard when the guide is
 * cancelled.
 */
package app.guides;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;

import app.check.Assertions;
import hg.LandscapeStorage;
import app.main.MainFragment;
import app.permission.ui.PermissionKind;
import app.permission.ui.StoragePermissionWizard;
import app.access.FileAccessHelper;
import app.core.TimeUtils;

import java.io.File;

import landscape.storage.MoveLandscapesToPermittedStorageTask;

import rs.lib.mp.event.EventListener;

import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;

public class AndroidQMigrationGuide extends Guide {
    private StoragePermissionWizard wizard;

    /**
     * The show-again choice is saved before the cancel check, so the user's answer persists even
     * when the guide was cancelled meanwhile.
     */
    private EventListener<StoragePermissionWizard.WizardResult> wizardListener = new EventListener<StoragePermissionWizard.WizardResult>() {
        @Override
        public void onEvent(StoragePermissionWizard.WizardResult kind) {
            GeneralOptions.INSTANCE.getAuthoredLandscapesAndroidQMigrationGuide().setToShow(wizard.isShowAgain());
            // Cleared before finish(), so doFinish finds no wizard to cancel.
            wizard = null;
            if (isCancelled()) {
                return;
            }
            finish();
            if (StoragePermissionWizard.WizardResult.OK == kind) {
                startMigration();
            }
        }
    };

    private void startMigration() {
        new MoveLandscapesToPermittedStorageTask().start();
    }

    public static boolean shouldShow(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        GeneralOptions g = GeneralOptions.INSTANCE;
        if (!g.getAuthoredLandscapesAndroidQMigrationGuide().getToShow()) {
            return false;
        }
        if (GeneralSettings.isLandscapeMovedToStorage()) {
            return false;
        }

        long now = TimeUtils.nowGmt();
        long stamp = g.getAuthoredLandscapesAndroidQMigrationGuide().getTimestamp();
        if (!TimeUtils.isUnset(stamp)) {
            long wait = now - stamp;
            // Example: a stamp 20 hours old gives a wait below 86,400,000 ms, so the guide stays
            // hidden; an unset stamp skips the cooldown entirely.
            if (wait < DateUtils.DAY_IN_MILLIS) {
                return false;
            }
        }

        if (!FileAccessHelper.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return false;
        }

        // When directory 1 holds no landscapes, the guide is turned off for good through
        // setToShow(false), not just skipped this time.
        String dirPath = new LandscapeStorage(context).getDirPath(1);
        File downloadDir = new File(dirPath);
        if (LandscapeStorage.listLandscapes(downloadDir).isEmpty()) {
            g.getAuthoredLandscapesAndroidQMigrationGuide().setToShow(false);
            return false;
        }

        return true;
    }

    public AndroidQMigrationGuide(StartupTutorials host) {
        super(host);
    }

    @Override
    protected void doFinish() {
        super.doFinish();
        if (isCancelled()) {
            if (wizard != null) {
                wizard.cancel();
                wizard = null;
            }
        }
    }


    @Override
    protected void onLaunch() {
        // Each launch expects any earlier wizard to have been released by the listener or by
        // doFinish.
        Assertions.assertNull(wizard, "Wizard NOT null");
        MainFragment mainFragment = ((StartupTutorials) host).getActivityHost();
        wizard = new StoragePermissionWizard(mainFragment, mainFragment.getActivityResultController());
        wizard.getResultNotifier().addOnce(wizardListener);
        wizard.start(PermissionKind.MIGRATION);

        // The stamp is written when the wizard opens, not when it answers, so shouldShow's one-day
        // cooldown counts from the launch.
        GeneralOptions.INSTANCE.getAuthoredLandscapesAndroidQMigrationGuide().setTimestamp(TimeUtils.nowGmt());
    }
}
