/*
 * Runs an in-app update session for the host MainFragment through a platform UpdateController.
 * startUpdateSession fetches update info, checks that an update is available and that the
 * requested type is allowed, then starts the flow and listens for install status events. The
 * flow's result comes back through onUpdateComplete, which reports to the single pending
 * UpdateCallback, logs analytics and restarts a cancelled immediate flow. updateType and
 * updateInfo hold the running flow between startUpdateFlow and onUpdateComplete, with -1 and null
 * meaning none. A downloaded update is offered through an indefinite snackbar whose action calls
 * completeUpdate.
 */
package app.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import app.core.AnalyticsFacade;
import app.debug2.Localizer;
import app.host2.HostApp;
import app.prompt.Log2;

import app.update.UpdateController;
import app.update.UpdateInfo;
import app.update.UpdateTask;

import rs.lib.mp.RsError;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.app.R;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;

public class AppUpdateController {
    /**
     * Created from HostApp's platform factory; every info task, flow start, cancel and completion
     * in this class goes through it.
     */
    private final UpdateController updateManager;
    private MainFragment host;
    /**
     * The single pending receiver of the session outcome; it is set by startUpdateSession and
     * nulled once told, so a second session replaces the first's callback.
     */
    private UpdateCallback updateCallback;
    /**
     * Type of the flow now running, or -1 when none; together with updateInfo it lets
     * onUpdateComplete restart an immediate flow after a cancel.
     */
    private int updateType = -1;
    private UpdateInfo updateInfo;

    public AppUpdateController(MainFragment host) {
        Log2.info("AppUpdateController()");
        this.host = host;
        updateManager = HostApp.getInstance().platformFactory.createPlatformHelper();
    }

    /**
     * Receives install status changes while an update flow is running.
     */
    private EventListener<Integer> eventListener = new EventListener<Integer>() {
        @Override
        public void onEvent(Integer statusEvent) {
            int status = statusEvent;
            // A failed install reports an error to the callback and clears the recorded flow.
            if (status == InstallStatus.FAILED) {
                updateCallback.onError(new RsError("error", Localizer.translate("Error")));
                updateCallback = null;
                updateType = -1;
                updateInfo = null;
            }
            // A finished download only asks the user to restart; the install waits until
            // completeUpdate is called from the snackbar action.
            if (status == InstallStatus.DOWNLOADED) {
                showRestartSnackbar();
            }
            if (status == 20) {
                // Stop listening for status changes.
                updateManager.getUpdateStateEvents().removeListener(this);
            }
        }
    };

    /**
     * A failed info task is ignored; both checks below can fire for the same info.
     */
    private void onInfoTaskFinished(UpdateTask task, TaskEvent e) {
        if (!task.isSuccess()) {
            return;
        }

        UpdateInfo info = task.getResult();
        if (info.getInstallStatus() == InstallStatus.DOWNLOADED) {
            // The update is downloaded but not installed yet.
            showRestartSnackbar();
        }
        if (info.getUpdateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            // Continue an update flow that is already in progress.
            startUpdateFlow(info, AppUpdateType.IMMEDIATE);
        }
    }

    /**
     * Static so the static showUpdateDialog can use it without a controller instance.
     */
    private static void onUpdateDialogButton(MainFragment host, View it) {
        host.openAppRatePage();
    }

    private void onRestartClick(View it) {
        updateManager.completeUpdate();
    }

    public static void showUpdateDialog(MainFragment host) {
        String title = Localizer.translate("Download new version!");
        String message = Localizer.translate("You need to update YoWindow");
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
        builder.setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher).setTitle(title).setPositiveButton(Localizer.translate("Update"), null);
        // This later call overrides the earlier setCancelable(true), so back presses and outside
        // touches don't close the dialog.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

        // Attached after show() because the button exists only then; a listener set directly on
        // the button also keeps the dialog open after the click, unlike one passed to
        // setPositiveButton.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(it -> onUpdateDialogButton(host, it));
    }

    /**
     * Displays the snackbar notification and call to action.
     */
    private void showRestartSnackbar() {
        // The host must still be attached and its activity must contain coordinatorLayout; the
        // indefinite length keeps the snackbar up until it is acted on or dismissed.
        Snackbar sb = Snackbar.make(host.getActivity().findViewById(R.id.coordinatorLayout),
                Localizer.translate("YoWindow update has just been downloaded."), Snackbar.LENGTH_INDEFINITE);
        // A NullPointerException while adding the action or showing is logged instead of thrown.
        try {
            sb.setAction(Localizer.translate("Restart").toUpperCase(), this::onRestartClick);
            sb.show();
        } catch (NullPointerException exception) {
            Log2.error(exception);
        }
    }

    /**
     * Type and info are recorded before the flow starts so onUpdateComplete can read them, and the
     * status listener is registered before the flow begins.
     */
    private void startUpdateFlow(UpdateInfo info, int updateType) {
        Log2.info("AppUpdateController.startUpdateFlow(), updateType=" + updateType);
        AnalyticsFacade.logEvent("app_update_start_flow", null);
        this.updateType = updateType;
        this.updateInfo = info;
        FragmentActivity activity = host.getActivity();
        updateManager.getUpdateStateEvents().addListener(eventListener);
        Log2.info("Before startUpdateFlowForResult()");
        updateManager.startUpdateFlow(info, updateType, activity, 18);
    }

    public void dispose() {
        Log2.info("AppUpdateController.dispose()");
        host = null;
        updateManager.stopListening();
    }

    public interface UpdateCallback {
        void onError(RsError error);
    }


    /**
     * Checks update state outside a session: shows the restart snackbar for an update already
     * downloaded and resumes a developer-triggered flow as IMMEDIATE.
     */
    void setInfoCallback() {
        UpdateTask task = updateManager.createInfoTask();
        task.onFinishCallback = (e) -> onInfoTaskFinished(task, e);
        task.start();
    }


    void onUpdateComplete(int resultCode) {
        Log2.info("AppUpdateController.onUpdateComplete()");
        // Read before the state is cleared, for the toasts shown at the end.
        FragmentActivity activity = host.getActivity();

        // The flow's state is copied into locals and cleared first, so a retried flow started
        // below records fresh values.
        updateManager.cancel();
        int updateType = this.updateType;
        UpdateInfo info = this.updateInfo;
        this.updateType = -1;
        this.updateInfo = null;
        // Every result code except a retried cancel reaches the callback, RESULT_OK without an
        // error. The callback must be non-null here; it is kept for the retried flow.
        boolean retry = resultCode == Activity.RESULT_CANCELED && updateType == AppUpdateType.IMMEDIATE;
        if (!retry) {
            updateCallback.onError(resultCode == Activity.RESULT_OK ? null : new RsError("error", Localizer.translate("Error")));
            updateCallback = null;
        }
        // Example: RESULT_CANCELED on an IMMEDIATE flow keeps the callback, logs
        // app_update_cancelled, restarts the flow with the saved info and still shows the error
        // toast; RESULT_OK returns before that toast.
        if (resultCode == Activity.RESULT_OK) {
            Log2.info("ok");
            Toast.makeText(activity, "App update complete ok", Toast.LENGTH_LONG).show();
            AnalyticsFacade.logEvent("app_update_success", null);
            return;
        } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
            Log2.info("ActivityResult.RESULT_IN_APP_UPDATE_FAILED");
            AnalyticsFacade.logEvent("app_update_failed", null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log2.info("Activity.RESULT_CANCELED");
            AnalyticsFacade.logEvent("app_update_cancelled", null);
            if (updateType == AppUpdateType.IMMEDIATE) {
                startUpdateFlow(info, updateType);
            }
        } else {
            Log2.info("Unexpected resultCode=" + resultCode);
        }
        Toast.makeText(activity, "App update error, resultCode=" + resultCode, Toast.LENGTH_LONG).show();
    }


    /**
     * The callback is stored before the info request; it receives an error and is cleared when no
     * update is available or the type is not allowed, and is left as is when the info task fails.
     */
    public void startUpdateSession(int updateType, UpdateCallback callback) {
        Log2.info("AppUpdateController.startUpdateSession(), updateType=" + updateType);
        updateCallback = callback;
        // Huawei store builds pass at any API level; other builds below API 21 throw
        // IllegalStateException after the callback has been stored.
        if (YoModel.store == Store.HUAWEI || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UpdateTask task = updateManager.createInfoTask();
            final UpdateTask infoTask = task;
            task.onFinishCallback = new Task2.TaskFinishCallback() {
                @Override
                public void onFinish(TaskEvent e) {
                    if (!infoTask.isSuccess()) {
                        return;
                    }
                    UpdateInfo info = infoTask.getResult();
                    if (info.getUpdateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                        Log2.info("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=" + info.getUpdateAvailability());
                        updateCallback.onError(new RsError("error", Localizer.translate("Error")));
                        updateCallback = null;
                        return;
                    }
                    if (!info.isUpdateTypeAllowed(updateType)) {
                        Log2.warn("Update type is not allowed, updateType=" + updateType);
                        updateCallback.onError(new RsError("error", Localizer.translate("Error")));
                        updateCallback = null;
                        return;
                    }
                    startUpdateFlow(info, updateType);

                }
            };
            task.start();
        } else {
            throw new IllegalStateException("App update is only available starting from API 21");
        }
    }
}
