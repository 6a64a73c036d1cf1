/*
 * Action2 that makes the host's weather notifier run its check.
 */
package yo.notification.rain;

import app.host2.HostApp;

import app.core.Action2;

public final class RainCheckAlarmTask implements Action2 {

    /**
     * Package-private, so only code in this package, such as the alarm receiver, creates it.
     */
    RainCheckAlarmTask() {
    }

    @Override
    public void run() {
        HostApp.getInstance().getWeatherNotifier().check();
    }
}
