package rs.lib.mp

/**
 * An error a task finishes with: an id for the code, a message for the user and details for the
 * log.
 */
open class RsError @JvmOverloads constructor(
    private val id: String,
    private val messageText: String?,
    @JvmField var details: String? = null,
) : Exception(messageText) {

    constructor(id: String, cause: Throwable) : this(id, cause.message) {
        initCause(cause)
    }

    /**
     * A copy of [source].
     */
    constructor(source: RsError) : this(source.id, source.messageText, source.details)

    fun getId(): String = id

    fun getMessageText(): String? = messageText

    fun setDetails(details: String?) {
        this.details = details
    }

    override fun toString(): String {
        return "RsError(id=$id, message=$messageText, details=$details)"
    }
}
