/*
 * Maps control classes, by simple class name, to initializers that configure a control during its
 * init, optionally also keyed by the control's name.
 */
package rs.lib.mp.gl.ui

import app.landscape.core.FontStyle
import kotlin.reflect.KClass

abstract class UiStyleRegistry {
	lateinit var smallFontStyle: FontStyle
	lateinit var mediumFontStyle: FontStyle
	lateinit var timeFontStyle: FontStyle
	lateinit var ampmFontStyle: FontStyle
	lateinit var smallTimeFontStyle: FontStyle
	lateinit var temperatureFontStyle: FontStyle

	/**
	 * The theme's default text style: the medium one.
	 */
	val fontStyle: FontStyle
		get() = mediumFontStyle

	protected abstract fun onClear()

	private val handlersByClass = HashMap<String, HandlerEntry>()

	/**
	 * Registering again for the same class and name replaces the earlier initializer; classes
	 * without a simple name throw IllegalStateException.
	 */
	fun addInitializer(handler: Initializer, class1: KClass<*>, name: String? = null) {
		val className = class1.simpleName ?: throw IllegalStateException("Required value was null.")
		var entry = handlersByClass[className]
		if (entry == null) {
			entry = HandlerEntry()
			handlersByClass[className] = entry
		}

		if (name != null) {
			var namedHandlers = entry.namedHandlers
			if (namedHandlers == null) {
				namedHandlers = HashMap()
				entry.namedHandlers = namedHandlers
			}
			namedHandlers[name] = handler
		}
		else {
			entry.defaultHandler = handler
		}
	}

	/**
	 * Drops every registered initializer, then calls the subclass hook.
	 */
	fun clear() {
		handlersByClass.clear()
		onClear()
	}

	/**
	 * Lookup uses only the runtime class's simple name, so an initializer registered for a parent
	 * class is not applied to its subclasses.
	 */
	fun initControl(control: UiControl) {
		val className = control::class.simpleName
		val entry = handlersByClass[className]

		// A named initializer matching control.name wins, otherwise the default one is used; with
		// neither, the control is left as it is.
		val handler = entry?.let { value ->
			control.name?.let { name -> value.namedHandlers?.get(name) } ?: value.defaultHandler
		}

		handler?.let {
			it.initialize(control)
		}
	}

	abstract class Initializer {
		abstract fun initialize(control: UiControl)
	}

	private class HandlerEntry {
		var defaultHandler: Initializer? = null
		var namedHandlers: HashMap<String, Initializer>? = null
	}
}
