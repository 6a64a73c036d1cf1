/*
 * Reads and writes appdata_files rows, each pairing a file path with an expiration time held as
 * text, for AppdataFileStore. getAll returns a live Query that maps each row to a FileEntity. put
 * inserts a row, replacing any row that clashes with a unique constraint, and then notifies the
 * registered queries so that open getAll results re-run.
 */
package app.database

import app.data.store.FileEntity
import app.data.store.AppdataFileStore
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class AppdataFilesQueries(
    private val database: LandscapeDatabaseImpl,
    private val driver: SqlDriver
) : TransacterImpl(driver), AppdataFileStore {
    /**
     * Live queries from select; put notifies them so observers re-run.
     */
    val queries: MutableList<Query<*>> = copyOnWriteList()

    /**
     * Columns are read by position: 0 is the file path and 1 is the expiration. The !! throws if
     * either value is NULL.
     */
    fun <T : Any> select(mapper: (file_path: String, expiration_gmt: String) -> T): Query<T> {
        return Query(-1086636032, queries, driver, "AppdataFiles.sq", "getAll",
            "SELECT *\nFROM appdata_files") { cursor ->
            mapper(
                cursor.getString(0)!!,
                cursor.getString(1)!!
            )
        }
    }

    override fun getAll(): Query<FileEntity> {
        return this.select(AppdataFileCreator)
    }

    override fun put(
        file_path: String,
        expiration_gmt: String
    ) {
        // Bind indexes start at 1 and follow the column list: 1 is file_path and 2 is
        // expiration_gmt.
        driver.execute(-1021061042, """
        |INSERT OR REPLACE INTO appdata_files(
        |    file_path,
        |    expiration_gmt
        |) VALUES(
        |    ?,?
        |)
        """.trimMargin(), 2) {
            bindString(1, file_path)
            bindString(2, expiration_gmt)
        }
        // Notifies appDataFilesQueries' listeners so open getAll queries refresh.
        notifyQueries(-1021061042, {database.appDataFilesQueries.queries})
    }

    /**
     * A single stateless mapper is shared by every getAll query.
     */
    private object AppdataFileCreator : Function2<String, String, FileEntity> {
        override fun invoke(file_path: String, expiration_gmt: String): FileEntity {
            return FileEntity(
                file_path, expiration_gmt
            )
        }
    }
}
