/*
 * Shows alarm ringtones in a single-choice dialog and returns the chosen URI to the caller. Row 0
 * is silence and row 1 is the app's default sound; system alarm tones from RingtoneManager follow,
 * each at its cursor position plus ITEM_OFFSET. The dialog preselects the row matching the URI
 * passed in EXTRA_RINGTONE_EXISTING_URI. Tapping a row plays it through AlarmView, and OK puts the
 * selected URI in the result. Cancel, back and onStop finish without setting a result.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import app.alarms.AlarmInstance;

import app.base.BaseActivity;
import app.core.CrashReporter;
import app.debug2.Localizer;
import app.format.PressureFormatter;
import app.host2.HostApp;

import alarm.AlarmView;

import clock.AlarmListFragment;
import wakelock.AlarmLog;

import yo.app.R;

public class RingtonePickerActivity extends BaseActivity {
    /**
     * ITEM_SILENT and ITEM_DEFAULT are fixed dialog rows placed ahead of the cursor rows.
     */
    private static int ITEM_SILENT = 0;
    private static int ITEM_DEFAULT = 1;
    // Offset for real ringtones
    private static int ITEM_OFFSET = 2;
    /**
     * Plays previews; created in doCreate after the dialog opens and released in doDestroy.
     */
    private AlarmView player;
    private RingtoneManager ringtoneManager;
    public static final Uri defaultSoundUri = AlarmListFragment.DEFAULT_SOUND_URI;
    /**
     * Holds a dialog row index, not a cursor position; openDialog sets it, onItemSelected changes
     * it and onPositiveClick reads it.
     */
    private int selectedPosition;

    public RingtonePickerActivity() {
        super(HostApp.getInstance().modelLoader);
    }

    /**
     * Maps a row back to a URI; for example row 3 maps to cursor position 1. Returns null on
     * failure, so OK then finishes with no result set.
     */
    private Intent createResultIntent(int position) {
        Uri uri;
        Intent resultIntent = new Intent();
        if (position == ITEM_DEFAULT)
            uri = defaultSoundUri;
        else if (position == ITEM_SILENT)
            uri = AlarmInstance.SILENT_URI;
        else
            uri = getRingtoneUri(position);
        if (uri == null) {
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this, Localizer.translate("Error"), 0).show();
            return null;
        }
        // This is the same key as RingtoneManager.EXTRA_RINGTONE_PICKED_URI.
        resultIntent.putExtra("android.intent.extra.ringtone.PICKED_URI", uri);
        return resultIntent;
    }

    private Uri getRingtoneUri(int position) {
        try {
            // StaleDataException comes from a cursor that is no longer valid; it is recorded and
            // null is returned, which callers turn into an error toast.
            return ringtoneManager.getRingtoneUri(position - ITEM_OFFSET);
        } catch (StaleDataException e) {
            CrashReporter.recordException(e);
        }
        return null;
    }

    private void onItemSelected(DialogInterface dialog, int which) {
        AlarmLog.log("onClick: picked ringtone item=%d", which);
        selectedPosition = which;
        // Stopping first keeps previews from overlapping when rows are tapped one after another.
        stopSound();
        playSound(which);
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // send pick result to the caller when OK is pressed
        Intent resultIntent = createResultIntent(selectedPosition);
        if (resultIntent != null) {
            setResult(Activity.RESULT_OK, resultIntent);
        }
        finish();
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        finish();
    }

    private void openDialog(Uri defaultRingtoneUri) {
        AlarmLog.log("openDialog");
        Cursor ringtoneCursor = ringtoneManager.getCursor();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Two fixed rows plus one per tone; for example, 5 alarm tones give 7 rows.
        int toneCount = ITEM_OFFSET + ringtoneCursor.getCount();
        CharSequence[] ringToneTitle = new CharSequence[toneCount];
        ringToneTitle[ITEM_SILENT] = Localizer.translate("Silence");
        ringToneTitle[ITEM_DEFAULT] = Localizer.translate("YoWindow");

        Uri systemDefaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // This local shadows the field and holds a cursor position; it is turned into a row index
        // below.
        int selectedPosition = -1;
        int systemDefaultPosition = -1;
        while (ringtoneCursor.moveToNext()) {
            String ringtoneTitle = ringtoneCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            ringToneTitle[ITEM_OFFSET + ringtoneCursor.getPosition()] = ringtoneTitle;

            Uri uri = ringtoneManager.getRingtoneUri(ringtoneCursor.getPosition());
            // The loop does not break, so if several rows match the existing URI, the last one
            // wins.
            if (uri != null && defaultRingtoneUri != null && uri.equals(defaultRingtoneUri)) {
                selectedPosition = ringtoneCursor.getPosition();
            }
            // Checked for every row, so it is known when no existing URI is given.
            if (uri != null && uri.equals(systemDefaultUri)) {
                systemDefaultPosition = ringtoneCursor.getPosition();
            }
        }

        AlarmLog.log("openDialog: ringToneTitle count=%d", toneCount);

        int selectedItem = 0;
        // An exact match wins. Otherwise the app default URI selects row 1; with no existing URI,
        // the system default's row is used, for example cursor position 3 gives row 5; anything
        // else falls back to silence.
        if (selectedPosition == -1) {
            if (RingtonePickerActivity.defaultSoundUri.equals(defaultRingtoneUri)) {
                selectedItem = ITEM_DEFAULT;
            } else if (defaultRingtoneUri == null && systemDefaultPosition != -1) {
                // Adds ITEM_OFFSET so this lands on the system default row.
                selectedItem = systemDefaultPosition + ITEM_OFFSET;
            } else {
                selectedItem = ITEM_SILENT;
            }
        } else {
            selectedItem = ITEM_OFFSET + selectedPosition;
        }

        // Stored so that pressing OK without tapping a row returns the preselected item.
        this.selectedPosition = selectedItem;
        dialogBuilder.setSingleChoiceItems(ringToneTitle, selectedItem, this::onItemSelected);
        dialogBuilder.setTitle(PressureFormatter.getSystemStringOrDefault("ringtone_picker_title", Localizer.translate("Ringtones")));
        dialogBuilder.setPositiveButton(android.R.string.ok, this::onPositiveClick);
        dialogBuilder.setNegativeButton(android.R.string.cancel, this::onNegativeClick);
        dialogBuilder.setOnCancelListener(this::onCancel);
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Silence plays nothing; a URI that can't be resolved shows an error toast.
     */
    private void playSound(int position) {
        AlarmLog.log("playSound: position=%d", position);
        Uri uri;
        if (position == ITEM_DEFAULT)
            uri = defaultSoundUri;
        else if (position == ITEM_SILENT)
            return;
        else
            uri = getRingtoneUri(position);

        if (uri == null) {
            Toast.makeText(this, Localizer.translate("Error"), 0).show();
            return;
        }
        this.player.play(uri);
    }

    private void stopSound() {
        if (player != null) player.stop();
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.empty_activity);
        Intent intent = getIntent();
        // This is null when the caller gives no existing URI, which lets openDialog fall back to
        // the system default.
        Uri defaultRingtoneUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
        ringtoneManager = new RingtoneManager(this);
        ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
        openDialog(defaultRingtoneUri);

        player = new AlarmView(getApplicationContext());
    }

    @Override
    protected void doDestroy() {
        if (player != null) {
            // Releases the player's resources and nulls the field, so stopSound does nothing
            // afterwards.
            player.release();
            player = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stops any preview still playing when the activity becomes visible again.
        stopSound();
    }

    @Override
    protected void onStop() {
        stopSound();
        // Leaving the screen closes the picker; a result exists only if OK was pressed before
        // this.
        finish();
        super.onStop();
    }
}
