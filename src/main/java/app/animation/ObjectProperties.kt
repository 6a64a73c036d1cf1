/*
 * Creates animators for the alpha, x or y value of a DisplayObject. Each one is paired with an
 * anonymous Property whose get reads the value and whose set writes it. alphaProperty builds its
 * animator through PropertyAnimator.FACTORY.create, and the other three methods build theirs
 * through ObjectAnimator.FACTORY.ofFloat. The object keeps no state, so every call returns a new
 * animator and a new adapter.
 */
package app.animation

import app.animation2.ObjectAnimator
import app.animation2.Property
import app.animation2.PropertyAnimator
import rs.lib.mp.pixi.DisplayObject

object ObjectProperties {
    @JvmStatic
    fun alphaProperty(dob: DisplayObject): PropertyAnimator {
        // This is the only method that returns a PropertyAnimator. alphaAnimator wraps the same
        // alpha adapter but returns an ObjectAnimator.
        return PropertyAnimator.FACTORY.create(dob, object : Property<DisplayObject, Float>("alpha") {
            override fun set(ob: DisplayObject, value: Float) {
                ob.alpha = value
            }

            override fun get(ob: DisplayObject): Float {
                return ob.alpha
            }
        })
    }

    @JvmStatic
    fun xProperty(dob: DisplayObject): ObjectAnimator {
        return ObjectAnimator.FACTORY.ofFloat(dob, object : Property<DisplayObject, Float>("x") {
            override fun set(ob: DisplayObject, value: Float) {
                ob.setX(value)
            }

            override fun get(ob: DisplayObject): Float {
                return ob.getX()
            }
        })
    }

    @JvmStatic
    fun yProperty(dob: DisplayObject): ObjectAnimator {
        return ObjectAnimator.FACTORY.ofFloat(dob, object : Property<DisplayObject, Float>("y") {
            override fun set(ob: DisplayObject, value: Float) {
                ob.setY(value)
            }

            override fun get(ob: DisplayObject): Float {
                return ob.getY()
            }
        })
    }

    /**
     * An animator of the object's alpha, for fades that go to given values (setFloatValues).
     */
    @JvmStatic
    fun alphaAnimator(dob: DisplayObject): ObjectAnimator {
        return ObjectAnimator.FACTORY.ofFloat(dob, object : Property<DisplayObject, Float>("alpha") {
            override fun set(ob: DisplayObject, value: Float) {
                ob.alpha = value
            }

            override fun get(ob: DisplayObject): Float {
                return ob.alpha
            }
        })
    }
}
