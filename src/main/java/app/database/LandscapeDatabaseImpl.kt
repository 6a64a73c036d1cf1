/*
 * Defines the SQLite layout behind the LandscapeDatabase interface and hands out the query objects
 * that read and write it. The implementation passes itself and the one shared driver to each query
 * object, so transactions and statements go through the same driver. The nested Schema either
 * builds the version-13 tables from nothing or upgrades an older file one version step at a time.
 * A fresh file goes through create alone, and an existing one goes through migrate, whose steps
 * must end with the same tables and columns that create makes.
 */
package app.database

import app.data.store.LandscapeDatabase
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl with the same driver it gives its query objects, so transactions started
 * on this object and statements run by those objects share one driver.
 */
internal class LandscapeDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), LandscapeDatabase {
  override val appDataFilesQueries: AppdataFilesQueries = AppdataFilesQueries(this, driver)

  /**
   * json_map rows go through JsonMapQueries, the location table through LocationQueries.
   */
  override val jsonMapQueries: JsonMapQueries = JsonMapQueries(this, driver)

  override val locationQueries: LocationQueries = LocationQueries(this, driver)

  /**
   * The query objects are built eagerly at construction, one instance of each for the life of this
   * database object.
   */
  override val landscapeGroupQueries: LandscapeGroupQueries = LandscapeGroupQueries(this, driver)

  override val landscapeShowcaseQueries: LandscapeShowcaseQueries = LandscapeShowcaseQueries(this, driver)

  override val landscapeQueries: LandscapeQueries = LandscapeQueries(this, driver)

  /**
   * create and migrate describe one target layout, so a change to any table needs an edit in both
   * and a higher version.
   */
  public object Schema : SqlDriver.Schema {
    // Raising this number without a matching migrate step would give fresh files columns that
    // upgraded files never receive.
    override val version: Int
      get() = 13

    // landscape_group is created before the landscape_showcase table its foreign key names. SQLite
    // accepts that forward reference because a foreign key is only checked when rows change.
    override fun create(driver: SqlDriver) {
      driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE appdata_files (
          |    file_path TEXT NOT NULL,
          |    expiration_gmt TEXT NOT NULL,
          |    PRIMARY KEY(file_path)
          |)
          """.trimMargin(),
          parameters = 0,
          binders = null,
      )
      driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE location (
          |    locationId TEXT NOT NULL UNIQUE PRIMARY KEY,
          |    json TEXT NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
          binders = null,
      )
      driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE json_map (
          |    id TEXT NOT NULL,
          |    json TEXT NOT NULL,
          |    PRIMARY KEY(id)
          |)
          """.trimMargin(),
          parameters = 0,
          binders = null,
      )
      // The SQL comments inside the string go to SQLite with the statement. Columns marked
      // deprecated are still NOT NULL with no default, so every insert must supply showcase_id and
      // server_json. When foreign keys are enabled, deleting a showcase still deletes its groups.
      // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows, so id order follows
      // insertion order.
      driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE landscape_group (
          |-- Required to keep the order of the groups
          |    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
          |    group_id INTEGER NOT NULL,
          |-- Deprecated
          |    showcase_id INTEGER NOT NULL,
          |-- Deprecated, look for group server_json in LandscpaeShowcase.server_json
          |    server_json TEXT NOT NULL,
          |    local_json TEXT NOT NULL,
          |
          |-- Deprecated
          |    FOREIGN KEY(showcase_id) REFERENCES landscape_showcase(id) ON UPDATE NO ACTION ON DELETE CASCADE
          |)
          """.trimMargin(),
          parameters = 0,
          binders = null,
      )
      driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE landscape_showcase (
          |    id INTEGER NOT NULL,
          |    timestamp TEXT NOT NULL,
          |    group_count INTEGER NOT NULL,
          |    is_first_load INTEGER NOT NULL,
          |    version_check_timestamp INTEGER NOT NULL,
          |    server_json TEXT, PRIMARY KEY(id)
          |)
          """.trimMargin(),
          parameters = 0,
          binders = null,
      )
      // Columns that migrate adds with a DEFAULT (trial_days_counter,
      // is_trial_day_notification_pending, trial_timestamp, like_status, is_rewarded_trial,
      // open_counter) are NOT NULL here with none. In a fresh file every insert must set them,
      // while rows in an upgraded file received the defaults.
      driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE landscape (
          |    landscape_id TEXT NOT NULL UNIQUE PRIMARY KEY,
          |    is_new INTEGER NOT NULL,
          |    is_notified INTEGER NOT NULL,
          |    like_status INTEGER NOT NULL,
          |    is_reload_pending INTEGER NOT NULL,
          |    timestamp INTEGER,
          |    portrait_info TEXT,
          |    landscape_info TEXT,
          |    files_expiration_gmt INTEGER NOT NULL,
          |    trial_days_counter INTEGER NOT NULL,
          |    is_trial_day_notification_pending INTEGER NOT NULL,
          |    trial_timestamp INTEGER NOT NULL,
          |    server_json TEXT,
          |    views_json TEXT,
          |    custom_json TEXT,
          |    is_rewarded_trial INTEGER NOT NULL,
          |    open_counter INTEGER NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
          binders = null,
      )
      // Each index follows its table because CREATE INDEX fails on a table that does not exist
      // yet.
      driver.execute(
          identifier = null,
          sql = "CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files(file_path)",
          parameters = 0,
          binders = null,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE UNIQUE INDEX index_location_locationId ON location(locationId)",
          parameters = 0,
          binders = null,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE UNIQUE INDEX index_json_map_id ON json_map(id)",
          parameters = 0,
          binders = null,
      )
      // The index on showcase_id lets SQLite find a showcase's groups during cascading deletes.
      // The unique index on group_id rejects a second row with the same group_id.
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_showcase_id ON landscape_group(showcase_id)",
          parameters = 0,
          binders = null,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE UNIQUE INDEX idx_group_id ON landscape_group(group_id)",
          parameters = 0,
          binders = null,
      )
    }

    // Each block upgrades one step from k to k+1 and runs when oldVersion <= k < newVersion, in
    // ascending order. For example, oldVersion 5 and newVersion 13 run the blocks for 5 through 12
    // and skip the earlier ones. Because every test has k of at least 1, an oldVersion of 0
    // behaves like 1. No transaction is opened here, so a failing statement leaves the earlier
    // steps applied.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Int,
      newVersion: Int,
    ) {
      // Adds the showcase and group tables, showcase first. landscape_showcase.server_json is
      // missing here and is added by the step from 4.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(
            identifier = null,
            sql = """
            |CREATE TABLE landscape_showcase (
            |  id INTEGER NOT NULL,
            |  timestamp TEXT NOT NULL,
            |  group_count INTEGER NOT NULL,
            |  is_first_load INTEGER NOT NULL,
            |  version_check_timestamp INTEGER NOT NULL,
            |  PRIMARY KEY(`id`)
            |)
            """.trimMargin(),
            parameters = 0,
            binders = null,
        )
        driver.execute(
            identifier = null,
            sql = """
            |CREATE TABLE landscape_group (
            |  id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |  group_id INTEGER NOT NULL,
            |  showcase_id INTEGER NOT NULL,
            |  server_json TEXT NOT NULL,
            |  local_json TEXT NOT NULL,
            |  FOREIGN KEY (showcase_id) REFERENCES landscape_showcase (id) ON DELETE CASCADE
            |)
            """.trimMargin(),
            parameters = 0,
            binders = null,
        )
        driver.execute(
            identifier = null,
            sql = "CREATE INDEX idx_showcase_id ON landscape_group (showcase_id)",
            parameters = 0,
            binders = null,
        )
        driver.execute(
            identifier = null,
            sql = "CREATE UNIQUE INDEX idx_group_id ON landscape_group (group_id)",
            parameters = 0,
            binders = null,
        )
      }

      // IF NOT EXISTS lets this step pass when a landscape table is already present. The columns
      // it lacks compared with create are added by the later steps.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(
            identifier = null,
            sql = """
            |CREATE TABLE IF NOT EXISTS landscape (
            |  landscape_id TEXT NOT NULL,
            |  is_new INTEGER NOT NULL,
            |  is_notified INTEGER NOT NULL,
            |  is_reload_pending INTEGER NOT NULL,
            |  timestamp INTEGER NOT NULL,
            |  portrait_info TEXT,
            |  landscape_info TEXT,
            |  files_expiration_gmt INTEGER NOT NULL,
            |  PRIMARY KEY(landscape_id)
            |)
            """.trimMargin(),
            parameters = 0,
            binders = null,
        )
      }

      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(
            identifier = null,
            sql = """
            |CREATE TABLE IF NOT EXISTS appdata_files (
            |  file_path TEXT NOT NULL,
            |  expiration_gmt TEXT NOT NULL,
            |  PRIMARY KEY(file_path)
            |)
            """.trimMargin(),
            parameters = 0,
            binders = null,
        )
        driver.execute(
            identifier = null,
            sql = "CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files (file_path)",
            parameters = 0,
            binders = null,
        )
      }

      // A nullable column can be added without a default, and existing showcase rows read NULL.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(
            identifier = null,
            sql = "ALTER TABLE landscape_showcase ADD COLUMN server_json TEXT",
            parameters = 0,
            binders = null,
        )
      }

      // SQLite only allows ADD COLUMN with NOT NULL when a non-null default is given. Existing
      // landscape rows therefore get trial_days_counter 3 and is_trial_day_notification_pending 0.
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(
            identifier = null,
            sql = "ALTER TABLE landscape ADD COLUMN trial_days_counter INTEGER NOT NULL DEFAULT 3",
            parameters = 0,
            binders = null,
        )
        driver.execute(
            identifier = null,
            sql = "ALTER TABLE landscape ADD COLUMN is_trial_day_notification_pending INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
            binders = null,
        )
      }

      if (oldVersion <= 6 && newVersion > 6) {
        driver.execute(
            identifier = null,
            sql = "ALTER TABLE landscape ADD COLUMN trial_timestamp INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
            binders = null,
        )
      }

      // Existing rows get like_status 0, and the nullable server_json starts as NULL.
      if (oldVersion <= 7 && newVersion > 7) {
        driver.execute(
            identifier = null,
            sql = "ALTER TABLE landscape ADD COLUMN like_status INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
            binders = null,
        )
        driver.execute(
            identifier = null,
            sql = "ALTER TABLE landscape ADD COLUMN server_json TEXT",
            parameters = 0,
            binders = null,
        )
      }

      if (oldVersion <= 8 && newVersion > 8) {
        driver.execute(
            identifier = null,
            sql = "ALTER TABLE landscape ADD COLUMN views_json TEXT",
            parameters = 0,
            binders = null,
        )
      }

      // Unlike the steps from 2 and 3, json_map and its index are created without IF NOT EXISTS,
      // so this step expects them to be absent.
      if (oldVersion <= 9 && newVersion > 9) {
        driver.execute(
            identifier = null,
            sql = """
            |CREATE TABLE json_map (
            |    id TEXT NOT NULL,
            |    json TEXT NOT NULL,
            |    PRIMARY KEY(id)
            |)
            """.trimMargin(),
            parameters = 0,
            binders = null,
        )
        driver.execute(
            identifier = null,
            sql = "CREATE UNIQUE INDEX index_json_map_id ON json_map(id)",
            parameters = 0,
            binders = null,
        )
      }

      if (oldVersion <= 10 && newVersion > 10) {
        driver.execute(
            identifier = null,
            sql = "ALTER TABLE landscape ADD COLUMN custom_json TEXT",
            parameters = 0,
            binders = null,
        )
      }

      // Both this counter and open_counter from the next step start at 0 for rows that existed
      // before the upgrade.
      if (oldVersion <= 11 && newVersion > 11) {
        driver.execute(
            identifier = null,
            sql = "ALTER TABLE landscape ADD COLUMN is_rewarded_trial INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
            binders = null,
        )
      }

      if (oldVersion <= 12 && newVersion > 12) {
        driver.execute(
            identifier = null,
            sql = "ALTER TABLE landscape ADD COLUMN open_counter INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
            binders = null,
        )
      }
    }
  }
}
