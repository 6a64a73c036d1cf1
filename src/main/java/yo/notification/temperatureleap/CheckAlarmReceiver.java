/*
 * On its alarm broadcast, asks HostApp to load its model with a TemperatureLeapCheckAlarmTask,
 * which forwards to the temperature notifier.
 */
package yo.notification.temperatureleap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.host2.HostApp;

public final class CheckAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        HostApp.getInstance().loadModel(new TemperatureLeapCheckAlarmTask());
    }
}
