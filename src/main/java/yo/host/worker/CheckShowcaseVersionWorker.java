/*
 * Periodically loads the landscape showcase and, when a load succeeds, decides whether to enqueue
 * CheckNewLandscapesWorker. startWork creates a future whose completer goes through
 * HostApp.loadModel to checkForUpdates. checkForUpdates requests the showcase load, and
 * onShowcaseLoaded completes the future when the load-finished event fires. The periodic request
 * and the delayed one-time request share the unique name showcase. When a check runs depends on
 * the next check time and the pending flag in GeneralSettings, which CheckNewLandscapesWorker
 * writes after each scan.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import app.host2.HostApp;

import rs.lib.mp.task.Task2;

import app.core.TimeUtils;

import app.core.BuildConfig;

import app.prompt.Log2;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;

/**
 * Requests the landscape showcase to be loaded and then schedules the new landscapes check.
 */
public class CheckShowcaseVersionWorker extends ListenableWorker {
    public CheckShowcaseVersionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void checkForUpdates(CallbackToFutureAdapter.Completer<Result> completer) {
        Log2.info(LOG_TAG, "checkForUpdates: ...");
        LandscapeShowcaseRepository repository = YoModel.INSTANCE.getShowcaseRepo();
        // If a showcase load is already running, the work reports success at once rather than
        // starting a second load or waiting for the first.
        if (repository.isShowcaseLoading()) {
            Log2.info(LOG_TAG, "Task is already running");
            completer.set(Result.success());
            return;
        }
        repository.requestLoadShowcaseTask(true);
        // From here on the completer is settled only inside onShowcaseLoaded.
        repository.getOnShowcaseLoadFinished().addListener(task -> onShowcaseLoaded(completer, task));
    }

    public static void enqueue(Context context) {
        Log2.info(LOG_TAG, "enqueue");
        // Debug builds repeat every 60 minutes and release builds every 25 hours, and runs happen
        // only while a network connection is available.
        long intervalDuration = BuildConfig.isDebug ? 60 : 25;
        TimeUnit intervalTimeUnit = BuildConfig.isDebug ? TimeUnit.MINUTES : TimeUnit.HOURS;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, intervalDuration, intervalTimeUnit)
                .addTag("showcase")
                .setConstraints(constraints)
                .build();
        // KEEP leaves an existing periodic schedule untouched, so repeated calls do not reset its
        // timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("showcase", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    public static void enqueueDelayed(long millis, Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class)
                .setInitialDelay(millis, TimeUnit.MILLISECONDS)
                .build();
        // REPLACE cancels any unfinished work already enqueued under showcase, and this request
        // then runs after the given delay.
        workManager.beginUniqueWork("showcase", ExistingWorkPolicy.REPLACE, workRequest).enqueue();
    }

    private void onShowcaseLoaded(CallbackToFutureAdapter.Completer<Result> completer, Task2 task) {
        // A cancelled load returns here and leaves the completer unset.
        if (task.isCancelled()) {
            return;
        }
        Log2.info(LOG_TAG, "doCheckForUpdates: finished task.getError()...\n" + task.getError());
        // On a load error the result is retry, so WorkManager runs this work again after its
        // backoff.
        if (task.getError() != null) {
            completer.set(Result.retry());
            return;
        }
        scheduleNewLandscapesCheck();

        completer.set(Result.success());
    }

    private void runCheckForUpdates(CallbackToFutureAdapter.Completer<Result> completer) {
        checkForUpdates(completer);
    }

    private Object startCheckOnMain(CallbackToFutureAdapter.Completer<Result> completer) {
        HostApp.getInstance().loadModel(() -> runCheckForUpdates(completer));
        return this;
    }

    private void onFutureDone(ListenableFuture f) {
        if (f.isCancelled()) {
            onWorkerCancel();
        }
    }

    private void onWorkerCancel() {
        Log2.info(LOG_TAG, "onWorkerCancel");
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Log2.info(LOG_TAG, "startWork");
        ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(this::startCheckOnMain);
        future.addListener(() -> onFutureDone(future), MainThreadExecutor.Companion.getInstance());
        return future;
    }

    private void scheduleNewLandscapesCheck() {
        // Nothing is scheduled while a new-landscapes notification is already pending.
        if (GeneralSettings.isNewLandscapesNotificationPending()) {
            return;
        }
        long now = TimeUtils.nowGmt();
        long lastCheckGmt = GeneralSettings.getNewLandscapesCheckGmt();
        // Zero means no check time was ever stored. It is set to one interval from now and saved,
        // so the first check waits a full interval: at now = T the stored value becomes T plus the
        // interval, and the comparison below fails until a later run.
        if (lastCheckGmt == 0) {
            lastCheckGmt = now + GeneralSettings.NEW_LANDSCAPES_CHECK_INTERVAL_MS;
            GeneralSettings.setNewLandscapesCheckGmt(lastCheckGmt);
        }
        // Debug builds and installs whose recorded install version code is below 644 replace the
        // time with now, so every successful load enqueues the check.
        if (BuildConfig.isDebug || GeneralOptions.INSTANCE.getInstallVersionCode() < 644) {
            lastCheckGmt = now;
        }


        // The check is enqueued once the stored time has been reached. Repeats are absorbed by the
        // KEEP policy in CheckNewLandscapesWorker.enqueue while an earlier check is still
        // unfinished.
        if (now >= lastCheckGmt) {
            CheckNewLandscapesWorker.enqueue(getApplicationContext());
        }
    }

    private static final String LOG_TAG = "CheckShowcaseVersionWorker";

}
