package yo.lib.mp.model.landscape.showcase

import app.core.TimeUtils
import app.data.store.GroupEntity
import app.data.store.ShowcaseEntity
import rs.lib.mp.json.JsonHelpers
import yo.lib.mp.model.options.GeneralSettings

/**
 * The landscape showcase as the app holds it: the server's showcase (kept as its response text
 * too, to be stored) and the groups in the server's order, each with what the app keeps of it.
 * Loaded once it was read from the database or downloaded.
 */
class ShowcaseModel {
    var id = 0L
    var timestamp = 0L
    var groupCount = 0L
    var versionCheckTimestamp = 0L
    var serverJsonString: String? = null
    var serverModel = ServerShowcaseModel().also { it.groups = listOf() }
    val groups: MutableList<GroupModel> = ArrayList()
    var isLoaded = false
        private set

    /**
     * The server's showcase version was last checked longer ago than the check interval.
     */
    val isVersionCheckTimedOut: Boolean
        get() = TimeUtils.currentTimeMillis() - versionCheckTimestamp > GeneralSettings.NEW_LANDSCAPES_CHECK_INTERVAL_MS

    /**
     * Reads the stored showcase row and its group rows; throws SerializationException when the
     * stored JSON is broken.
     */
    fun read(showcaseEntity: ShowcaseEntity, groupEntities: List<GroupEntity>) {
        id = showcaseEntity.id
        timestamp = TimeUtils.parseTime(showcaseEntity.timestamp)
        groupCount = showcaseEntity.groupCount
        versionCheckTimestamp = showcaseEntity.versionCheckTimestamp
        serverJsonString = showcaseEntity.serverJsonString
        serverModel = ServerShowcaseModel.fromJson(JsonHelpers.parseJson(serverJsonString ?: "{}"))
        val serverGroups = serverModel.groupMap()
        groups.clear()
        for (entity in groupEntities) {
            val serverGroup = serverGroups[entity.groupId] ?: continue
            groups.add(GroupModel(entity.groupId, serverGroup, LocalGroupModel.fromJson(JsonHelpers.parseJson(entity.json))))
        }
        isLoaded = true
    }

    /**
     * Takes a downloaded showcase. Groups known before keep what the app kept of them; a group
     * that appears in a showcase loaded before is new and not yet notified.
     */
    fun updateWithServerJson(json: String, serverShowcase: ServerShowcaseModel) {
        val now = TimeUtils.currentTimeMillis()
        val localModels = groups.associate { it.groupId to it.localModel }
        val wasLoaded = isLoaded
        serverJsonString = json
        serverModel = serverShowcase
        timestamp = now
        groupCount = serverShowcase.totalGroupCount.toLong()
        groups.clear()
        for (serverGroup in serverShowcase.groups) {
            val localModel = localModels[serverGroup.id] ?: LocalGroupModel().also {
                if (wasLoaded) {
                    it.isNew = true
                    it.isNotified = false
                }
                it.timestamp = now
            }
            groups.add(GroupModel(serverGroup.id, serverGroup, localModel))
        }
        isLoaded = true
    }
}
