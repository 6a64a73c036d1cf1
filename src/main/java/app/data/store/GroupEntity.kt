package app.data.store

/**
 * A row of landscape_group: id keeps the order the groups were saved in.
 */
data class GroupEntity(
    val id: Long,
    val groupId: Long,
    val showcaseId: Long,
    val serverJson: String,
    val json: String
)
