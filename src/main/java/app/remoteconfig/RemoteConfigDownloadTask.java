/*
 * Sets up remote config as a composite of child tasks added in "successive" mode: first a task
 * loading defaults from the bundled XML resource with developer mode off, then, only when the
 * controller asks for a fetch, the controller's fetch task wrapped in a TimeoutTask.
 */
package app.remoteconfig;

import app.prompt.Log2;
import app.prompt.SystemContext;
import prompt.RemoteConfigProvider;

import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TimeoutTask;

public class RemoteConfigDownloadTask extends CompositeTask {
    private RemoteConfigController config;

    public RemoteConfigDownloadTask(RemoteConfigController remoteConfigController) {
        this.config = remoteConfigController;
    }

    /**
     * Logs only when the wrapped fetch ended because the wait ran out.
     */
    private static void onTimeout(TimeoutTask timeoutTask, TaskEvent taskEvent) {
        if (timeoutTask.isTimeout) {
            Log2.log("RemoteConfigDownloadTask timeout");
        }
    }

    @Override
    protected void doInit() {
        RemoteConfigProvider remoteConfig2 = config.remoteConfig;
        remoteConfig2.setDeveloperMode(false);
        add(remoteConfig2.createDefaultsTask(SystemContext.getInstance().getContext(), yo.app.R.xml.remote_config_defaults), true, "successive");
        if (config.shouldFetch()) {
            Task2 fetchTask = config.createFetchTask();
            // A wait of 0 is used when nothing was downloaded today, otherwise 3000; the timeout
            // log callback is attached only in the 3000 case.
            long waitTimeout = RemoteConfigController.isNotDownloadedToday() ? 0 : 3000;
            TimeoutTask timeoutTask = new TimeoutTask(waitTimeout, fetchTask);
            if (waitTimeout != 0) {
                timeoutTask.onFinishCallback = event -> onTimeout(timeoutTask, event);
            }
            add(timeoutTask, true, "successive");
        }
    }
}
