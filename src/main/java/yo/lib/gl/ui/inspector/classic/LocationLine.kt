/*
 * Shows the title of the selected location in one text field and keeps it current by listening to
 * the location manager while attached. Change events are handled by posting work to the
 * inspector's thread controller, which invalidates the inspector and then reruns update.
 */
package yo.lib.gl.ui.inspector.classic

import app.landscape.core.TextFieldFactory
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.location.LocationInfoCollection

class LocationLine : TabletInspectorLine() {
    private val txt by lazy {
        val tf = TextFieldFactory.createDefault(inspector.fontStyle)
        tf.alignment = 0
        tf
    }

    /**
     * The same instance must be passed to add in doAttach and to remove in doDetach, or the
     * listener stays registered.
     */
    private val onLocationManagerChange = object : EventListener<Event2>{
        override fun onEvent(e: Event2) {
            inspector.threadController.post {
                inspector.invalidate()
                update()
            }
        }
    }

    private fun updateColor() {
        txt.setColor(inspector.textColor)
        txt.setAlpha(inspector.textAlpha)

    }

    override fun doAttach() {
        inspector.momentModel.location.locationManager.onChange.add(onLocationManagerChange)
    }

    override fun doDetach() {
        inspector.momentModel.location.locationManager.onChange.remove(onLocationManagerChange)
    }

    override val view: DisplayObject
        get() = txt

    override fun onSchemeChange() {
        updateColor()
    }

    override fun update() {
        val locationManager = inspector.momentModel.location.locationManager
        // The selected id is resolved first. An id with no entry in LocationInfoCollection throws
        // rather than showing an empty title.
        val locationId = locationManager.resolveId(locationManager.selectedId)
        val info = LocationInfoCollection.getOrNull(locationId)
        if (info == null) {
            throw RuntimeException("info missing for locationId=$locationId")
        }
        txt.text = info.formatTitle()
        updateColor()
    }
}
