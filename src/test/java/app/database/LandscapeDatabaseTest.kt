/*
 * Creates a version 1 SQLite file by hand with only a location table, then opens it through the
 * sqldelight driver with the current Schema, which upgrades it. The old location is read back, and
 * the landscape schedule and JSON map tables, which exist only after the upgrade, are written and
 * read.
 */
package app.database

import android.database.sqlite.SQLiteDatabase
import app.data.store.LandscapeDatabase
import com.squareup.sqldelight.android.AndroidSqliteDriver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A database of the first schema version, upgraded to the current one: its stored locations stay,
 * and the tables the upgrade built hold what is written to them.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeDatabaseTest {

    @Test
    fun upgradedDatabaseKeepsLocationsAndStoresLandscapes() {
        val context = RuntimeEnvironment.getApplication()
        val file = context.getDatabasePath("upgraded.db")
        // getDatabasePath does not create the folder, so mkdirs makes it before
        // openOrCreateDatabase creates the file.
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE location (locationId TEXT NOT NULL UNIQUE PRIMARY KEY, json TEXT NOT NULL)")
            it.execSQL("INSERT INTO location VALUES ('gn:2640729', '{\"name\":\"Oxford\"}')")
            // A user version of 1 makes the open helper upgrade the file to the schema's version
            // instead of creating it.
            it.version = 1
        }

        val db = LandscapeDatabase(AndroidSqliteDriver(LandscapeDatabase.Schema, context, "upgraded.db"))
        assertEquals(listOf("gn:2640729"), db.locationQueries.selectAll().executeAsList().map { it.id })

        // Arguments go by the query's column order; the checks below pin the fourth as likeStatus,
        // the sixth as timestamp, the fourteenth as viewsJson and the last as openCounter.
        db.landscapeQueries.putSchedule("com.yowindow.village", 1, 0, 2, 0, 1700000000000, null, "{}", 5, 3, 0, 7, null, "[]", null, 1, 4)
        val entry = db.landscapeQueries.getSchedules().executeAsOne()
        assertEquals(2L, entry.likeStatus)
        assertEquals("[]", entry.viewsJson)
        assertEquals(4L, entry.openCounter)
        assertEquals(1700000000000L, entry.timestamp)

        db.jsonMapQueries.put("location", "{\"selectedId\":\"gn:2640729\"}")
        // A second put under the same key replaces the first, so get returns a single row holding
        // {}.
        db.jsonMapQueries.put("location", "{}")
        assertEquals("{}", db.jsonMapQueries.get("location").executeAsOne().json)
    }
}
