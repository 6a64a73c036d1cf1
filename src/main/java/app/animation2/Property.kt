package app.animation2

import kotlin.reflect.KClass

/** Property is a named accessor for a value of a target object */
abstract class Property<T, V> {

    val name: String
    var type: KClass<Any>? = null

    constructor(type: KClass<Any>, name: String) {
        this.type = type
        this.name = name
    }

    constructor(name: String) {
        this.name = name
    }

    /**
     * Reads the value of this property from the target.
     */
    abstract operator fun get(target: T): V

    /**
     * Properties are read-only unless a subclass overrides this setter.
     */
    open operator fun set(target: T, value: V) {
        throw UnsupportedOperationException("Property " + name + " is read-only")
    }

    open val isReadOnly: Boolean
        get() = false
}
