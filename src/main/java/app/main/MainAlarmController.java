/*
 * Handles the main screen's side of a ringing alarm. An alarm intent or instance loads the
 * AlarmInstance, registers a receiver for "deskclock.ALARM_DONE", shows the alarm view on the UI
 * thread and posts the HUD alarm prompt to the GL thread. The prompt's result either snoozes and
 * finishes the activity, or dismisses, in both cases by broadcasting a state-change intent; a done
 * broadcast instead clears the instance and cancels the prompt. A wake timer releases the
 * activity's alarm wake lock once the user has been idle for the screen-off timeout. alarmInstance
 * is non-null while an alarm is handled, and snooze, dismiss and the done broadcast each set it
 * back to null.
 */
package app.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import app.alarms.AlarmInstance;

import app.check.Assertions;
import app.core.BuildConfig;
import app.core.CrashReporter;
import app.format.LandscapeContentFragment;
import app.host2.HostApp;
import app.hud.AlarmPromptController;
import app.time.IdleTimer;
import app.util.GeoUtils;

import alarm.AlarmView;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;

import wakelock.AlarmLog;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;

public class MainAlarmController {

    private AlarmInstance alarmInstance;
    private BroadcastReceiver alarmDoneReceiver;
    private final EventListener<Event2> promptListener = new EventListener<Event2>() {
        // Runs on the UI thread. It does nothing while the host reports started, or when the alarm
        // has already ended by another path such as the done broadcast.
        private void handleResult(int result) {
            if (host.isStarted()) {
                return;
            }

            if (alarmInstance == null) {
                return;
            }

            // 1 snoozes and closes the activity, 2 dismisses
            if (result == 1) {
                snoozeAlarm("MAIN_DIALOG");
                getActivity().finish();
            } else if (result == 2) {
                dismissAlarm("MAIN_DIALOG");
            }
        }


        @Override
        public void onEvent(Event2 e) {
            AlarmPromptController alarmPrompt = getAppModel().getLandscapeView().getHud().getAlarmPromptController();
            // Unsubscribes itself so that one prompt run reports only once; showAlarmPrompt
            // subscribes again for each alarm.
            alarmPrompt.onFinish.unsubscribe(this);
            int result = alarmPrompt.result;
            logMessage("onAlarmPromptFinish: result=%d", result);
            // The result is read from the prompt controller here, and the snooze or dismiss is
            // carried out on the UI thread.
            getActivity().runOnUiThread(() -> handleResult(result));
        }
    };
    private IdleTimer wakeTimer;
    private final MainFragment host;

    private EventListener<Event2> wakeListener = new EventListener<Event2>() {
        @Override
        public void onEvent(Event2 e) {
            // A tick that arrives after stopWakeTimer has cleared the timer is ignored.
            if (wakeTimer == null) return;
            logMessage("onWakeTimerTick::onEvent");
            stopWakeTimer();
            // Idle time is measured from the host's last touch. With a 60000 ms timeout, a touch
            // 20000 ms ago restarts the timer for 40000 ms, while a touch 70000 ms ago releases
            // the wake lock.
            if (getActivity().isWakeLockHeld()) {
                long msIdle = System.currentTimeMillis() - host.getLastTouchTime();
                if (msIdle >= wakeTimeoutMs) {
                    getActivity().releaseAlarmWakeLock();
                } else {
                    startWakeTimer(wakeTimeoutMs - msIdle);
                }
            }
        }
    };

    private AlarmView alarmView;
    /**
     * Placeholder only; the constructor replaces it with the system screen-off timeout.
     */
    private long wakeTimeoutMs = 10000L; // 10s

    public MainAlarmController(MainFragment fragment) {
        host = fragment;
        alarmView = new AlarmView(host.getActivity());

        // Reads the screen-off timeout in ms; a missing setting returns the -1 default and falls
        // back to one minute.
        wakeTimeoutMs = Settings.System.getLong(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        if (wakeTimeoutMs == -1) {
            wakeTimeoutMs = TimeUnit.MINUTES.toMillis(1);
        }
    }

    private void logMessage(String message, Object... args) {
        AlarmLog.log("MainAlarmController::" + message, args);
    }

    private void onAlarmDone(Intent i) {
        String reason = i.getStringExtra("reason");
        logMessage("onAlarmDone: %s", reason);
        // The receiver is unregistered on the first done broadcast; the next handleAlarmStart
        // registers a new one.
        unregisterAlarmDoneReceiver();

        if (alarmInstance == null) {
            logMessage("MainAlarmController", "onAlarmDone: NO current alarm running!");
            return;
        }
        alarmInstance = null;
        // Cancelling the prompt is posted to the GL thread, the thread where showAlarmPrompt
        // started it.
        getAppModel().getGlThreadController().postAction(() -> silenceAlarm());
        alarmView.hide();
        if (getActivity().isWakeLockHeld()) {
            getActivity().releaseAlarmWakeLock();
        }
    }

    private void registerAlarmDoneReceiver() {
        // Keeps at most one receiver registered at a time.
        if (alarmDoneReceiver != null) return;

        logMessage("registerReceiver");

        alarmDoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("deskclock.ALARM_DONE".equals(action)) {
                    onAlarmDone(intent);
                }
            }
        };

        Activity activity = this.host.requireActivity();
        IntentFilter intentFilter = new IntentFilter("deskclock.ALARM_DONE");
        activity.registerReceiver(alarmDoneReceiver, intentFilter);
    }

    /**
     * Needs a non-null alarmInstance, because the state-change intent is built from it before the
     * field is cleared. Unlike dismiss, snooze releases the wake lock at once.
     */
    private void snoozeAlarm(String caller) {
        logMessage("snoozeAlarm: %s", caller);

        GeoUtils.flushWorker();
        alarmView.hide();
        if (getActivity().isWakeLockHeld()) {
            getActivity().releaseAlarmWakeLock();
        }
        Intent snoozeIntent = AlarmStateManager.createStateChangeIntent(getActivity().getApplicationContext(), "SNOOZE_" + caller, alarmInstance, 4);
        alarmInstance = null;

        getActivity().sendBroadcast(snoozeIntent);
    }

    private void startWakeTimer(long msDelay) {
        logMessage("startWakeTimer: %d sec", msDelay / 1000);
        // Any running timer is stopped and detached first, so only one timer can tick the wake
        // listener.
        stopWakeTimer();
        wakeTimer = new IdleTimer(msDelay, 1);
        wakeTimer.onTick.add(wakeListener);
        wakeTimer.start();
    }

    private void stopWakeTimer() {
        if (wakeTimer == null) return;
        logMessage("stopWakeTimer");
        wakeTimer.stop();
        wakeTimer.onTick.remove(wakeListener);
        wakeTimer = null;
    }

    private void unregisterAlarmDoneReceiver() {
        if (alarmDoneReceiver == null) return;
        logMessage("unRegisterReceiver");
        this.host.getActivity().unregisterReceiver(alarmDoneReceiver);
        alarmDoneReceiver = null;
    }

    private void silenceAlarm() {
        // Same started check as the prompt result handler: while the host is started, the prompt
        // is left running.
        if (this.host.isStarted()) return;
        AlarmPromptController alarmPrompt = getAppModel().getLandscapeView().getHud().getAlarmPromptController();
        if (alarmPrompt.isRunning()) {
            alarmPrompt.cancel();
        }
    }

    private void dismissAlarm(String caller) {
        logMessage("dismissAlarm()");
        GeoUtils.flushWorker();
        alarmView.hide();
        Intent dismissIntent = AlarmStateManager.createStateChangeIntent(getActivity().getApplicationContext(), "DISMISS_" + caller, alarmInstance, 7);
        alarmInstance = null;

        getActivity().sendBroadcast(dismissIntent);

        // After a dismiss the screen stays awake for a full screen-off timeout, and then the wake
        // listener decides by idle time.
        if (getActivity().isWakeLockHeld()) {
            startWakeTimer(wakeTimeoutMs);
        }
    }

    private MainActivity getActivity() {
        return (MainActivity) this.host.getActivity();
    }

    private LandscapeContentFragment getAppModel() {
        return this.host.getAppWindow();
    }

    /**
     * The receiver is registered before the instance lookup, so it stays registered even when the
     * lookup below returns null.
     */
    private void handleAlarmStart(long alarmInstanceId) {
        registerAlarmDoneReceiver();

        alarmInstance = AlarmInstance.getInstance(getActivity().getContentResolver(), alarmInstanceId);
        logMessage("handleAlarmStart(), myAlarmInstance=" + alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
        // An unknown id, such as the -1 default for an unreadable extra, stops here with no view
        // and no prompt.
        if (alarmInstance == null) {
            return;
        }

        Assertions.checkNotNull(getAppModel().getGlThreadController(), "GL thread controller is null");
        getActivity().runOnUiThread(() -> updateAlarmView());

        // Without a ready GL thread the alarm view is still shown but no prompt starts; the state
        // is reported to the crash reporter instead of thrown.
        if (!getAppModel().isGlThreadReady()) {
            CrashReporter.report(new IllegalStateException("GL thread is not ready yet"));
            return;
        }

        getAppModel().getGlThreadController().postAction(() -> showAlarmPrompt());
    }

    private void updateAlarmView() {
        alarmView.show(alarmInstance);
    }

    private void showAlarmPrompt() {
        if (this.host.isStarted()) {
            return;
        }

        AlarmPromptController alarmPrompt = getAppModel().getLandscapeView().getHud().getAlarmPromptController();
        alarmPrompt.onFinish.subscribe(promptListener);
        alarmPrompt.start();
    }

    public boolean isAlarmServiceRunning() {
        return AlarmService.isRunning();
    }

    /**
     * Releases the wake lock first, then snoozes a running alarm and cancels its prompt on the GL
     * thread.
     */
    public void pauseAlarm() {
        if (getActivity().isWakeLockHeld()) {
            getActivity().releaseAlarmWakeLock();
        }
        if (alarmInstance != null) {
            snoozeAlarm("PAUSE");
            getAppModel().getGlThreadController().postAction(() -> silenceAlarm());
        }
    }

    /**
     * Both steps return early when there is nothing to release, so repeated calls are harmless.
     */
    public void releaseWakeResources() {
        stopWakeTimer();
        unregisterAlarmDoneReceiver();
    }

    public void dispose() {
        if (BuildConfig.debug) logMessage("dispose");
        alarmView.hide();
        alarmView.dispose();
        releaseWakeResources();
    }

    public void handleAlarmIntent(Intent intent) {
        // Callers must wait until the host model has finished loading, or this throws
        // IllegalStateException.
        if (!HostApp.getInstance().isModelFinished()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }

        if (!intent.hasExtra("_id")) {
            logMessage("handleAlarmIntent(), alarm intent has NO alarm instance id");
            return;
        }
        long alarmInstanceId = intent.getLongExtra("_id", -1);
        handleAlarmStart(alarmInstanceId);
    }

    public void handleAlarmInstance(AlarmInstance alarmInstance) {
        if (!HostApp.getInstance().isModelFinished()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }

        handleAlarmStart(alarmInstance.id);
    }
}
