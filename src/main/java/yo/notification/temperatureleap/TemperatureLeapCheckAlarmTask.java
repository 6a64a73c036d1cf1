/*
 * Action2 that the temperature-leap alarm receiver passes to HostApp.loadModel; running it calls
 * onAlarm on the host's temperature notifier.
 */
package yo.notification.temperatureleap;

import app.host2.HostApp;

import app.core.Action2;

public final class TemperatureLeapCheckAlarmTask implements Action2 {

    TemperatureLeapCheckAlarmTask() {

    }

    @Override
    public void run() {
        HostApp hostApp = HostApp.getInstance();
        hostApp.getTemperatureNotifier().onAlarm();
    }
}
