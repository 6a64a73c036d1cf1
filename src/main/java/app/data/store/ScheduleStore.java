/*
 * A SQLDelight transacter over schedule entries: getSchedules queries them, putSchedule writes one
 * entry from its column values, and delete removes entries by catalog id.
 */
package app.data.store;

public interface ScheduleStore extends com.squareup.sqldelight.Transacter {
    com.squareup.sqldelight.Query<ScheduleEntry> getSchedules();

    void putSchedule(String catalogId, long enabled, long locationId, long photoTag, long categoryId, Long songCatalogId, String dateRange, String isEverywhere, long index, long timeMode, long photoCatalogId, long photoTagsFlags, String songGenre, String songIsAdvanced, String isShowMe, long intervalSec, long songTag);

    void delete(String catalogId);
}
