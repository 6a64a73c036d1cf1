/*
 * Selects the given location, flagged when it equals "#home", then applies the manager's pending
 * change.
 */
package app.startup

import yo.lib.mp.model.YoModel

internal class SelectLocationAction(private val locationId: String) : () -> Unit {

    override fun invoke() {
        val locationManager = YoModel.locationManager
        locationManager.selectLocation(locationId, "#home" == locationId)
        locationManager.apply()
    }
}
