package app.location.properties

import android.os.Bundle
import app.base.BaseActivity
import app.host2.HostApp

/**
 * Hosts the location properties screen for the location its intent names ("extra_location_id",
 * "extra_is_home", the screen's arguments); the screen finishes it with the location's changes
 * as its result.
 */
class LocationPropertiesActivity : BaseActivity<LocationPropertiesFragment>(HostApp.getInstance().modelLoader, android.R.id.content) {
    override fun doCreate(savedInstanceState: Bundle?) {
    }

    override fun createFragment(bundle: Bundle?) = LocationPropertiesFragment().apply { arguments = intent.extras }
}
