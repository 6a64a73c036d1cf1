package yo.host.service;

import com.google.firebase.messaging.RemoteMessage;

import app.core.Action2;
import app.host2.HostApp;

/**
 * Background step that hands the message to the main thread through the host's modelLoader.
 */
class NotificationTask implements Action2 {
    final RemoteMessage message;
    final YoFirebaseMessagingService service;

    NotificationTask(YoFirebaseMessagingService service, RemoteMessage message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        HostApp host = HostApp.getInstance();
        Action2 callback = new MainThreadCallback(this);
        host.modelLoader.whenReady(callback);
    }
}
