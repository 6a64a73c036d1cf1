/*
 * Keeps landscape_group rows: an id, a group id, a showcase id and two JSON strings, one server
 * and one local, for LandscapeGroupStore. getAll is a live query over the whole table, mapped to
 * GroupEntity by column position through LandscapeGroupFactory. put and deleteAll change the table
 * and then notify the same query list, so every open getAll result re-runs after each write.
 */
package app.database

import app.data.store.LandscapeGroupStore
import app.data.store.GroupEntity
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class LandscapeGroupQueries(
    private val database: LandscapeDatabaseImpl,
    private val driver: SqlDriver
) : TransacterImpl(driver), LandscapeGroupStore {
    /**
     * Every query created by select registers here, and both put and deleteAll notify this list.
     */
    val queries: MutableList<Query<*>> = copyOnWriteList()

    /**
     * The mapper receives columns by position: 0 id, 1 group_id, 2 showcase_id, 3 server_json, 4
     * local_json. The !! throws on a NULL value.
     */
    fun <T : Any> select(mapper: (
        id: Long,
        group_id: Long,
        showcase_id: Long,
        server_json: String,
        local_json: String
    ) -> T): Query<T> {
        return Query(-214216744, queries, driver, "LandscapeGroup.sq", "getAll",
            "SELECT * FROM landscape_group ORDER BY 'id'") { cursor ->
            mapper(
                cursor.getLong(0)!!,
                cursor.getLong(1)!!,
                cursor.getLong(2)!!,
                cursor.getString(3)!!,
                cursor.getString(4)!!
            )
        }
    }

    override fun getAll(): Query<GroupEntity> {
        return this.select(LandscapeGroupFactory)
    }

    override fun deleteAll() {
        // Removes every row; notifying afterwards lets open group queries re-run and see the
        // table empty.
        driver.execute(-49389719, "DELETE FROM landscape_group", 0)
        notifyQueries(-49389719, { database.landscapeGroupQueries.queries})
    }

    override fun put(groupId: Long, showcaseId: Long, server_json: String, local_json: String) {
        // id is not bound here, so AUTOINCREMENT gives the next one; a row with the same group_id
        // is replaced as a whole.
        driver.execute(-148641754, """
        |INSERT OR REPLACE INTO landscape_group(
        |    group_id,
        |    showcase_id,
        |    server_json,
        |    local_json
        |) VALUES(
        |    ?,?,?,?
        |)
        """.trimMargin(), 4) {
            // Bind indexes 1 to 4 follow the column list in the INSERT, so reordering one side
            // means reordering the other.
            bindLong(1, groupId)
            bindLong(2, showcaseId)
            bindString(3, server_json)
            bindString(4, local_json)
        }
        notifyQueries(-148641754, { database.landscapeGroupQueries.queries})
    }

    /**
     * Maps the selected columns, in table order, to a GroupEntity.
     */
    private object LandscapeGroupFactory : Function5<Long, Long, Long, String,
            String, GroupEntity> {
        override fun invoke(
            id: Long,
            group_id: Long,
            showcase_id: Long,
            server_json: String,
            local_json: String
        ): GroupEntity {
            // invoke only forwards to create, which takes the column values in the same order as
            // the mapper.
            return create(id, group_id, showcase_id, server_json, local_json)
        }

        fun create(id: Long,
                   group_id: Long,
                   showcase_id: Long,
                   server_json: String,
                   local_json: String): GroupEntity {
            return GroupEntity(
                id,
                group_id,
                showcase_id,
                server_json,
                local_json
            )
        }
    }
}
