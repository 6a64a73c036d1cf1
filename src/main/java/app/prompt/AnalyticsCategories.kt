package app.prompt

/**
 * The categories analytics events are logged under.
 */
object AnalyticsCategories {
    const val CATEGORY_ACTION = "action"

    /**
     * The event name user actions are logged under.
     */
    @JvmField
    val eventName = CATEGORY_ACTION
}
