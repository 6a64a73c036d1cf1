package app.data.store

/**
 * A row of landscape: the stored state of one landscape info.
 */
data class ScheduleEntry(
    val id: String,
    val isNew: Long,
    val isNotified: Long,
    val likeStatus: Long,
    val isRedownloadPending: Long,
    val timestamp: Long?,
    val orientationJson1: String?,
    val orientationJson2: String?,
    val filesExpirationGmt: Long,
    val trialDaysCounter: Long,
    val isTrialDayNotificationPending: Long,
    val trialTimestamp: Long,
    val serverInfoJson: String?,
    val viewsJson: String?,
    val customJson: String?,
    val isRewardedTrial: Long,
    val openCounter: Long
)
