package app.reflect

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass

/**
 * Unchecked cast of the KClass to ClassBasedDeclarationContainer; any KClass passed here must be that implementation or a
 * ClassCastException is thrown.
 */
fun <T : Any> javaClass(type: KClass<T>): Class<T> {
    return (type as ClassBasedDeclarationContainer).jClass as Class<T>
}

/** Returns the boxed class for a primitive type, or the class itself otherwise. */
fun <T : Any> javaObjectType(type: KClass<T>): Class<T> {
    val jClass = (type as ClassBasedDeclarationContainer).jClass
    if (!jClass.isPrimitive) {
        return jClass as Class<T>
    }
    // Maps each primitive name to its wrapper; the else branch returns the primitive class
    // unchanged if no name matches.
    return when (jClass.name) {
        "double" -> java.lang.Double::class.java
        "int" -> java.lang.Integer::class.java
        "byte" -> java.lang.Byte::class.java
        "char" -> java.lang.Character::class.java
        "long" -> java.lang.Long::class.java
        "void" -> java.lang.Void::class.java
        "boolean" -> java.lang.Boolean::class.java
        "float" -> java.lang.Float::class.java
        "short" -> java.lang.Short::class.java
        else -> jClass
    } as Class<T>
}

/**
 * The result is cast unchecked to KClass<T>.
 */
fun <T : Any> kotlinClass(type: Class<T>): KClass<T> {
    return Reflection.getOrCreateKotlinClass(type) as KClass<T>
}
