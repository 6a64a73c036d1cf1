/*
 * Extensions on LandscapeDatabase::class give callers the schema and a new database without naming
 * the internal implementation class.
 */
package app.database

import app.data.store.LandscapeDatabase
import com.squareup.sqldelight.db.SqlDriver
import kotlin.reflect.KClass

public fun KClass<LandscapeDatabase>.schema(): SqlDriver.Schema = LandscapeDatabaseImpl.Schema

public fun KClass<LandscapeDatabase>.newDatabase(driver: SqlDriver): LandscapeDatabase =
    LandscapeDatabaseImpl(driver)
