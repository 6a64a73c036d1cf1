/*
 * Runs after each assignment to the delegated Boolean property and hands old and new values to the
 * owning DebugOptions' invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DebugOptionsSpecialInlinedObservableClosure(initialValue: Any?, private val options: DebugOptions) : ObservableProperty<Any?>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Any?, newValue: Any?) {
        // A null or non-Boolean value makes this cast throw.
        var oldValueF = oldValue as Boolean
        var newValueF = newValue as Boolean
        this.options.invalidateOnChange(property, oldValueF, newValueF)
    }
}
