/*
 * A Boolean property delegate that, after each assignment, hands the old and new values to
 * GeneralOptions so that a real change invalidates the options.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GeneralOptionsBooleanDelegate(initialValue: Boolean, private val options: GeneralOptions) :
    ObservableProperty<Boolean>(initialValue) {
    /**
     * ObservableProperty calls this after the new value is stored, and invalidateOnChange ignores
     * assignments where the value is unchanged.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        options.invalidateOnChange(property, oldValue, newValue)
    }
}
