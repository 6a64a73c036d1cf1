/*
 * Runs as a one-time background job that decides whether a new-landscapes notification should be
 * raised. startWork builds a future whose completer goes through HostApp.loadModel to
 * attachCompleter, which keeps it in a field and starts a read of the showcase database. When the
 * read-finished event fires, checkNewLandscapes scans the showcase and completes the future. The
 * result is stored through GeneralSettings as a pending-notification flag and a next check time,
 * and CheckShowcaseVersionWorker reads both to decide when to enqueue this job again.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.Map;

import app.host2.HostApp;

import rs.lib.mp.task.Task2;

import app.core.TimeUtils;

import app.core.AnalyticsFacade;

import app.util.GeoUtils;

import app.prompt.Log2;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.showcase.GroupModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;
import yo.lib.mp.model.landscape.showcase.LocalGroupModel;
import yo.lib.mp.model.landscape.showcase.ShowcaseModel;
import yo.lib.mp.model.options.GeneralSettings;

public class CheckNewLandscapesWorker extends ListenableWorker {
    /**
     * Set by attachCompleter before the showcase read starts, so it is already assigned when
     * onShowcaseRead leads to checkNewLandscapes completing the future through it.
     */
    private CallbackToFutureAdapter.Completer<Result> completer;

    public CheckNewLandscapesWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * If there are new landscapes - schedule notification
     */
    private void checkNewLandscapes() {
        GeoUtils.flushWorker();
        LandscapeShowcaseRepository showcaseRepo = YoModel.INSTANCE.getShowcaseRepo();
        ShowcaseModel model = showcaseRepo.getShowcaseModel();

        // Start time for the elapsed milliseconds in the debug log below.
        long time = System.currentTimeMillis();
        // When the showcase model is not loaded, the method returns here with no logging, no
        // analytics and no rescheduling, and the completer is left unset.
        if (!model.isLoaded()) {
            return;
        }
        boolean hasNew = false;
        // Stops at the first hit. A group counts when its local model is new and not yet notified.
        // Otherwise each of its server landscapes is looked up by a photo URL built from its
        // numeric id, and it counts when its info exists, is new and is not notified; a landscape
        // with no info entry is skipped.
        for (int i = 0; i < model.getGroups().size(); i++) {
            GroupModel groupModel = model.getGroups().get(i);
            LocalGroupModel localModel = groupModel.getLocalModel();
            if (localModel.isNew && !localModel.isNotified) {
                hasNew = true;
                break;
            }

            for (int k = 0; k < groupModel.serverModel.landscapes.size(); k++) {
                String landscapeId = Integer.toString(groupModel.serverModel.landscapes.get(k).id);
                LandscapeInfo info = LandscapeInfoCollection.get(LandscapeServer.resolvePhotoLandscapeUrl(landscapeId));
                if (info != null && info.isNew() && !info.isNotified()) {
                    hasNew = true;
                    break;
                }
            }
            // The inner break only leaves the landscape loop, so this second break is needed to
            // end the group loop.
            if (hasNew) break;
        }
        Log2.debugf(LOG_TAG, "checkNewLandscapesAndGroups: hasNew=%b, %d ms", hasNew, System.currentTimeMillis() - time);
        Map<String, String> params = new HashMap<>();
        // Sent as the string "true" or "false".
        params.put("have_new", Boolean.toString(hasNew));
        AnalyticsFacade.logEvent("new_landscapes_check", params);

        if (hasNew) {
            // While this flag stays set, CheckShowcaseVersionWorker.scheduleNewLandscapesCheck
            // returns early and enqueues no further check.
            GeneralSettings.setNewLandscapesNotificationPending(true);
            AnalyticsFacade.logEvent("new_landscapes_notif_pending", null);
        }

        // schedule new check
        GeneralSettings.setNewLandscapesCheckGmt(TimeUtils.nowGmt() + GeneralSettings.NEW_LANDSCAPES_CHECK_INTERVAL_MS);
        // Reached whether or not anything new was found, and the next check time above is written
        // in both cases.
        completer.set(Result.success());
        Log2.info(LOG_TAG, "finished");
    }

    public static void enqueue(Context context) {
        Log2.info(LOG_TAG, "enqueue");
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class).build();
        // With KEEP, WorkManager ignores this request while unfinished work named show_whats_new
        // exists, so repeated calls do not stack up checks.
        workManager.beginUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, workRequest).enqueue();
    }

    private void onShowcaseRead(Task2 task) {
        checkNewLandscapes();
    }

    private void attachCompleter(CallbackToFutureAdapter.Completer<Result> completer1) {
        this.completer = completer1;
        readShowcaseAndCheck();
    }

    private Object postAttachCompleter(CallbackToFutureAdapter.Completer<Result> completer1) {
        // The completer is attached only after the app model has loaded, so the showcase
        // repository is used on a loaded model. The returned object serves as the future's debug
        // tag.
        HostApp.getInstance().loadModel(() -> attachCompleter(completer1));
        return this;
    }

    /**
     * Runs on the main thread once the future settles. Only cancellation is acted on, and it is
     * only logged.
     */
    private void onFutureDone(ListenableFuture<Result> f) {
        if (f.isCancelled()) {
            onWorkerCancel(f);
        }
    }

    private void onWorkerCancel(ListenableFuture<Result> f) {
        Log2.info(LOG_TAG, "onWorkerCancel");
    }

    /**
     * Reads the showcase database and checks for new landscapes once it is read
     */
    public void readShowcaseAndCheck() {
        GeoUtils.flushWorker();
        LandscapeShowcaseRepository showcaseRepo = YoModel.INSTANCE.getShowcaseRepo();
        showcaseRepo.readShowcaseDatabase();
        // addOnceListener means each call runs onShowcaseRead, and so checkNewLandscapes, for a
        // single read-finished event.
        showcaseRepo.getOnReadShowcaseFinished().addOnceListener(this::onShowcaseRead);

    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Log2.info(LOG_TAG, "startWork");
        ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(this::postAttachCompleter);
        future.addListener(() -> onFutureDone(future), MainThreadExecutor.Companion.getInstance());
        return future;
    }

    private static final String LOG_TAG = "CheckNewLandscapesWorker";

}
