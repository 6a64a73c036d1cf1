/*
 * Builds an Android SQLite driver for a given SqlDelight schema and database file name, using the
 * application context held by AppHolder.
 */
package yo.lib.mp.model.database

import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver
import app.core.AppHolder

class SqlDelightDriverFactory {
    fun createDriver(schema: SqlDriver.Schema, dbName: String): SqlDriver {
        return AndroidSqliteDriver(schema, AppHolder.context, name = dbName)
    }
}
