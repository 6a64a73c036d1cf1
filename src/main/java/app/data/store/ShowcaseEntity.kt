package app.data.store

/**
 * The row of landscape_showcase.
 */
data class ShowcaseEntity(
    val id: Long,
    val timestamp: String,
    val groupCount: Long,
    val isFirstLoad: Long,
    val versionCheckTimestamp: Long,
    val serverJsonString: String?
)
