/*
 * Hosts AlarmListFragment under a toolbar and passes HostApp's modelLoader to BaseActivity, which
 * calls doCreate. doCreate sets the layout, title, toolbar and list header. On the app's first
 * launch it inserts one disabled default alarm into the alarm store. launch and launchWithUri open
 * this screen with FLAG_ACTIVITY_CLEAR_TOP and an optional data URI.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import alarm.AlarmStoreCursors;
import app.base.BaseActivity;
import app.debug2.Localizer;
import app.host2.HostApp;
import yo.lib.mp.model.options.GeneralSettings;

import clock.AlarmListFragment;

import yo.app.R;

public class AlarmListActivity extends BaseActivity {
    /**
     * Static, so it stops a second insert when the activity is recreated within the same process.
     */
    private static boolean sDefaultAlarmCreated;

    public AlarmListActivity() {
        super(HostApp.getInstance().modelLoader, R.id.content);
    }

    private void createDefaultAlarm() {
        ContentValues values = new ContentValues();

        // The default alarm is 8:00, disabled, without vibration and with an empty label.
        values.put("hour", 8);
        values.put("minutes", 0);

        values.put("daysofweek", 31);

        values.put("enabled", 0);
        values.put("vibrate", 0);
        values.put("label", "");
        values.put("ringtone", "content://yo.app.deskclock.provider/ringtones");
        values.put("delete_after_use", 0);

        AlarmStoreCursors.insertAlarm(values);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.alarms_list);
        setTitle("YoWindow" + " " + Localizer.translate("Alarm Clock"));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00ffffff")));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        AlarmListFragment.setHeaderText(Localizer.translate("Wake up to the sounds of YoWindow"));
        // Both checks must pass: the launch count must be exactly 1, and no default alarm may have
        // been created yet in this process.
        if (GeneralSettings.getLaunchCount() == 1 && !sDefaultAlarmCreated) {
            sDefaultAlarmCreated = true;
            createDefaultAlarm();
        }
    }

    @Override
    protected Fragment createFragment(Bundle bundle) {
        return new AlarmListFragment();
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    public static void launch(Activity host) {
        launchWithUri(host, null);
    }

    public static void launchWithUri(Activity host, Uri uri) {
        Intent intent = new Intent(host, AlarmListActivity.class);
        // With CLEAR_TOP, an existing instance in the task gets the intent and the activities
        // above it are closed.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A null uri leaves the intent without data.
        if (uri != null) intent.setData(uri);
        host.startActivity(intent);
    }
}
