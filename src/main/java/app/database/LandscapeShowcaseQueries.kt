/*
 * Reads and writes the landscape_showcase table through a SQLDelight driver for the
 * LandscapeShowcaseStore interface. getAll builds a live Query that is kept in queries. deleteAll
 * and put run their SQL and then notify those kept queries, so anything listening re-reads the
 * table.
 */
package app.database

import app.data.store.LandscapeShowcaseStore
import app.data.store.ShowcaseEntity
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

/**
 * The landscape_showcase table; it holds one row, the showcase last saved.
 */
internal class LandscapeShowcaseQueries(
    private val database: LandscapeDatabaseImpl,
    private val driver: SqlDriver
) : TransacterImpl(driver), LandscapeShowcaseStore {
    /**
     * Live queries from getAll are kept here so that each write below can notify them; the
     * copy-on-write list lets them be walked while listeners come and go.
     */
    val queries: MutableList<Query<*>> = copyOnWriteList()

    override fun getAll(): Query<ShowcaseEntity> {
        // Columns are read by position in the SELECT's order. The first five are asserted
        // non-null, so a NULL there throws while mapping, while server_json may come back null.
        return Query(1402537001, queries, driver, "LandscapeShowcase.sq", "getAll",
            "SELECT id, timestamp, group_count, is_first_load, version_check_timestamp, server_json FROM landscape_showcase") { cursor ->
            ShowcaseEntity(
                cursor.getLong(0)!!,
                cursor.getString(1)!!,
                cursor.getLong(2)!!,
                cursor.getLong(3)!!,
                cursor.getLong(4)!!,
                cursor.getString(5)
            )
        }
    }

    override fun deleteAll() {
        // Removes every row; on an empty table it changes nothing, but the notify below still
        // runs.
        driver.execute(1402537002, "DELETE FROM landscape_showcase", 0)
        notifyQueries(1402537002, { database.landscapeShowcaseQueries.queries })
    }

    override fun put(id: Long, timestamp: String, groupCount: Long, isFirstLoad: Long, versionCheckTimestamp: Long, serverJson: String?) {
        // INSERT OR REPLACE makes this an upsert: a row that clashes on a unique or primary key is
        // replaced instead of failing the insert.
        driver.execute(1402537003, """
        |INSERT OR REPLACE INTO landscape_showcase(
        |    id, timestamp, group_count, is_first_load, version_check_timestamp, server_json
        |) VALUES(?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
            // Parameters are 1-based and follow the column list; a null serverJson binds SQL NULL.
            bindLong(1, id)
            bindString(2, timestamp)
            bindLong(3, groupCount)
            bindLong(4, isFirstLoad)
            bindLong(5, versionCheckTimestamp)
            bindString(6, serverJson)
        }
        // Runs after the write, so the re-read queries see the new row.
        notifyQueries(1402537003, { database.landscapeShowcaseQueries.queries })
    }
}
