/*
 * Lazily opens the "options.db" SQLite file through SqlDelight on first access and then shares
 * that single LandscapeDatabase.
 */
package yo.lib.mp.model.database

import app.data.store.LandscapeDatabase

object MpOptionsDatabaseAccess {
    val db: LandscapeDatabase by lazy {
        val androidDriver = SqlDelightDriverFactory().createDriver(LandscapeDatabase.Schema, "options.db")
        LandscapeDatabase(driver = androidDriver)
    }
}
