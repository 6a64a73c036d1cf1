package yo.host.service;

import app.core.Action2;

/**
 * Runs on the thread behind modelLoader and shows the notification there.
 */
class MainThreadCallback implements Action2 {
    final NotificationTask task;

    MainThreadCallback(NotificationTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.service.showNotification(task.message);
    }
}
