/*
 * Receives the rain-check alarm broadcast and asks HostApp to load its model, handing over a
 * RainCheckAlarmTask that runs the weather notifier's check.
 */
package yo.notification.rain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.host2.HostApp;

import app.prompt.Log2;

public final class CheckAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log2.debug("RainCheckAlarmReceiver", "onReceiver");
        HostApp.getInstance().loadModel(new RainCheckAlarmTask());
    }
}
