/*
 * Runs a CachePurgeTask on a periodic WorkManager schedule and reports success when the task
 * signals that it has finished. startWork creates a future whose completer goes through
 * HostApp.loadModel to attachCompleter, which keeps the completer and starts the task. The task
 * field is shared by the finish handler and the cancel handler, and clearing it is how each one
 * tells the other that the work is already over.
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
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import app.host2.HostApp;

import rs.lib.mp.event.Event2;

import app.core.BuildConfig;

import app.prompt.Log2;

import weather.CachePurgeTask;

/**
 * Periodically purges the weather cache.
 */
public class WeatherCachePurgeWorker extends ListenableWorker {
    private CallbackToFutureAdapter.Completer<Result> completer;
    private CachePurgeTask task;

    public WeatherCachePurgeWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueue(Context context) {
        Log2.info(LOG_TAG, "enqueue");
        // Debug builds repeat every 45 minutes and release builds every 8 days. The constraints
        // are empty, so no network or charging condition is required.
        long intervalDuration = BuildConfig.isDebug ? 45 : 8;
        TimeUnit intervalTimeUnit = BuildConfig.isDebug ? TimeUnit.MINUTES : TimeUnit.DAYS;
        Constraints constraints = new Constraints.Builder()
                .build();
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, intervalDuration, intervalTimeUnit)
                .addTag("weather_cache")
                .setConstraints(constraints)
                .build();
        // KEEP leaves an existing weather_cache schedule in place, so repeated calls do not reset
        // its timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("weather_cache", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    private void onTaskFinished(Event2 e) {
        Log2.info(LOG_TAG, "finished");
        // A null task means onWorkerCancel has already cancelled and cleared it, so the completer
        // is left alone.
        if (task == null) return;
        task = null;
        completer.set(Result.success());
    }

    private void attachCompleter(CallbackToFutureAdapter.Completer<Result> completer1) {
        this.completer = completer1;
        startTask();
    }

    private Object postAttachCompleter(CallbackToFutureAdapter.Completer<Result> completer1) {
        HostApp.getInstance().loadModel(() -> attachCompleter(completer1));
        return this;
    }

    private void onFutureDone(ListenableFuture<Result> f) {
        if (f.isCancelled()) {
            onWorkerCancel();
        }
    }

    private void onWorkerCancel() {
        Log2.info(LOG_TAG, "onWorkerCancel");
        // Cancelling and clearing the task here makes any later finish signal return early in
        // onTaskFinished.
        if (task == null) return;
        task.cancel();
        task = null;
    }

    private void startTask() {
        Log2.info(LOG_TAG, "startTask");
        task = new CachePurgeTask();
        // The finish listener is added before start, so a finish signalled while start is still
        // running is not missed.
        task.onFinishSignal.add(this::onTaskFinished);
        task.start();
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Log2.info(LOG_TAG, "startWork");
        ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(this::postAttachCompleter);
        // Runs on the main thread when the future settles, so a WorkManager cancellation reaches
        // onWorkerCancel and stops the running task.
        future.addListener(() -> onFutureDone(future), MainThreadExecutor.Companion.getInstance());
        return future;
    }

    private static final String LOG_TAG = "WeatherCachePurgeWorker";

}
