/*
 * Reports each change of a numeric property to the Parallax options, as old and new Float values
 * passed to invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DebugOptionsParallaxSpecialInlinedObservableClosure8(initialValue: Any?, private val parallax: DebugOptions.Parallax) :
    ObservableProperty<Any?>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Any?, newValue: Any?) {
        // Any Number subtype converts, so an Int 3 arrives as 3.0f; a null value makes the cast
        // throw.
        var oldValueF = (oldValue as Number).toFloat()
        var newValueF = (newValue as Number).toFloat()
        parallax.invalidateOnChange(property, oldValueF, newValueF)
    }
}
