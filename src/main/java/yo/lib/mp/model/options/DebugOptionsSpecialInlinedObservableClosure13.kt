/*
 * Runs after each assignment to the delegated String property and hands old and new values to the
 * owning DebugOptions' invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DebugOptionsSpecialInlinedObservableClosure13(initialValue: Any?, private val options: DebugOptions) : ObservableProperty<Any?>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Any?, newValue: Any?) {
        // The nullable cast lets a null value through instead of throwing.
        var oldValueF = oldValue as String?
        var newValueF = newValue as String?
        this.options.invalidateOnChange(property, oldValueF, newValueF)
    }
}
