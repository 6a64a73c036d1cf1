/*
 * Stores JSON strings under an id in json_map and reads them back as live queries. get builds a
 * JsonMapQuery that binds its id each time it executes and registers in queries. put inserts or
 * replaces a row and then notifies that same list, so open lookups re-run and read the new json.
 */
package app.database

import app.data.store.JsonMapEntry
import app.data.store.JsonMapStore
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class JsonMapQueries(
    private val database: LandscapeDatabaseImpl,
    private val driver: SqlDriver
) : TransacterImpl(driver), JsonMapStore {
    /**
     * This is the shared listener list for every JsonMapQuery; put notifies it after each write.
     */
    val queries: MutableList<Query<*>> = copyOnWriteList()

    override fun put(id: String, json: String) {
        driver.execute(-818840608, """
        |INSERT OR REPLACE INTO json_map(
        |    id,
        |    json
        |) VALUES(
        |    ?,?
        |)
        """.trimMargin(), 2) {
            bindString(1, id)
            bindString(2, json)
        }
        // Notifies the open queries of json_map so they re-run.
        notifyQueries(-818840608, {database.jsonMapQueries.queries})
    }

    override operator fun get(id: String): Query<JsonMapEntry> {
        return this.selectById(id, JsonMapEntryFactory)
    }

    /**
     * The mapper gets column 0 as the id and column 1 as the json. The !! throws if either value
     * is NULL.
     */
    fun <T : Any> selectById(id: String, mapper: (id: String, json: String) -> T): Query<T> {
        return JsonMapQuery(id) { cursor ->
            mapper(
                cursor.getString(0)!!,
                cursor.getString(1)!!
            )
        }
    }

    /**
     * It is an inner class so it can reach the outer driver and queries, and each instance keeps
     * its own id for binding.
     */
    private inner class JsonMapQuery<out T : Any>(
        val id: String,
        mapper: (SqlCursor) -> T
    ) : Query<T>(queries, mapper) {

        override fun execute(): SqlCursor {
            // The statement runs again on each execute, so a query re-run after a notify reads the
            // row as it is now.
            return driver.executeQuery(407682959, "SELECT * FROM json_map WHERE id = ?", 1) {
                bindString(1, id)
            }
        }

        /**
         * A fixed label used when the query is printed; it does not include the id.
         */
        override fun toString(): String = "JsonMap.sq:get"
    }

    private object JsonMapEntryFactory : Function2<String, String, JsonMapEntry> {
        override fun invoke(id_: String, json: String): JsonMapEntry {
            return JsonMapEntry(id_, json)
        }
    }
}
