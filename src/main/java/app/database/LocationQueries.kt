/*
 * Stores each location's JSON text in the location table through a SQLDelight driver for
 * LocationStore. selectAll returns a live Query kept in queries. put and delete change rows and
 * then notify those queries, so their listeners re-read.
 */
package app.database

import app.data.store.LocationRow
import app.data.store.LocationStore
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

/**
 * The location table: one location info's JSON per location id.
 */
internal class LocationQueries(
    private val database: LandscapeDatabaseImpl,
    private val driver: SqlDriver
) : TransacterImpl(driver), LocationStore {
    val queries: MutableList<Query<*>> = copyOnWriteList()

    override fun selectAll(): Query<LocationRow> {
        // Both columns are asserted non-null, so a NULL locationId or json throws while mapping.
        return Query(-1543283001, queries, driver, "Location.sq", "selectAll",
            "SELECT locationId, json FROM location") { cursor ->
            LocationRow(cursor.getString(0)!!, cursor.getString(1)!!)
        }
    }

    override fun put(locationId: String, json: String) {
        // A row that clashes on a unique key is replaced rather than rejected.
        driver.execute(-1543283002, "INSERT OR REPLACE INTO location(locationId, json) VALUES(?, ?)", 2) {
            bindString(1, locationId)
            bindString(2, json)
        }
        notifyQueries(-1543283002, { database.locationQueries.queries })
    }

    override fun delete(locationId: String) {
        // Deleting an id with no row changes nothing, yet the notify below still runs.
        driver.execute(-1543283003, "DELETE FROM location WHERE locationId = ?", 1) {
            bindString(1, locationId)
        }
        notifyQueries(-1543283003, { database.locationQueries.queries })
    }
}
