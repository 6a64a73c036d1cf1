/*
 * Declares adding and removing a no-argument Kotlin callback that returns Unit.
 */
package app.subscribe;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface Subscriber {
    void subscribe(Function0<Unit> callback);

    void unsubscribe(Function0<Unit> callback);
}
