/*
 * Runs after each assignment to the delegated numeric property and hands old and new Int values to
 * the owning DebugOptions' invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DebugOptionsSpecialInlinedObservableClosure14(initialValue: Any?, private val options: DebugOptions) : ObservableProperty<Any?>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Any?, newValue: Any?) {
        // toInt drops any fraction, so a Double 2.7 arrives as 2.
        var oldValueF = (oldValue as Number).toInt()
        var newValueF = (newValue as Number).toInt()
        this.options.invalidateOnChange(property, oldValueF, newValueF)
    }
}
