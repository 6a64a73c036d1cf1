/*
 * Abstract base for fragments that handle alarms. Subclasses report whether an alarm is active and
 * react to alarm intents, dismissals and prompts. The base keeps started and enabled flags that
 * anyone can read but only subclasses can set.
 */
package app.main;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import yo.activity.MainActivity;

public abstract class AlarmFragment extends Fragment {
    private boolean started;
    /**
     * Starts out enabled; started starts out false.
     */
    private boolean enabled = true;

    public abstract boolean isAlarmActive();

    public abstract void onAlarmIntent(Intent intent);

    public abstract void onAlarmDismissed();

    public abstract void onAlarmPrompt(boolean snoozed);

    /**
     * requireActivity throws if the fragment is not attached, and the cast fails if the host
     * activity is not a MainActivity.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) requireActivity();
    }

    public final boolean isStarted() {
        return started;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    protected final void setStarted(boolean value) {
        started = value;
    }

    protected final void setEnabled(boolean value) {
        enabled = value;
    }
}
