/*
 * Supplies a PendingIntent on demand through its single build method.
 */
package app.widgetconfig;

import android.app.PendingIntent;

public interface PendingIntentProvider {
    PendingIntent build();
}
