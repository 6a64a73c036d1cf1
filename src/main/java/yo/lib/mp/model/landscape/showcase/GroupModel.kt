package yo.lib.mp.model.landscape.showcase

/**
 * A showcase group: what the server says of it and what the app keeps of it (new, notified).
 */
class GroupModel(
    val groupId: Long,
    @JvmField val serverModel: ServerGroupModel,
    val localModel: LocalGroupModel
)
