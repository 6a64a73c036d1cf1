package app.data.store

import app.database.newDatabase
import app.database.schema
import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver

/**
 * The options database: locations, the json map, landscapes, the landscape showcase and its
 * groups, and the appdata file expirations. One transacter for all its query groups.
 */
interface LandscapeDatabase : Transacter {
    val appDataFilesQueries: AppdataFileStore
    val jsonMapQueries: JsonMapStore
    val locationQueries: LocationStore
    val landscapeGroupQueries: LandscapeGroupStore
    val landscapeShowcaseQueries: LandscapeShowcaseStore
    val landscapeQueries: ScheduleStore

    companion object {
        val Schema: SqlDriver.Schema
            get() = LandscapeDatabase::class.schema()

        operator fun invoke(driver: SqlDriver): LandscapeDatabase = LandscapeDatabase::class.newDatabase(driver)
    }
}
