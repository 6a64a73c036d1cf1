package app.util

import java.security.MessageDigest

/**
 * Hashes ids that are kept or sent only in hashed form.
 */
object IdHasher {
    @JvmStatic
    val instance: IdHasher
        get() = this

    /**
     * The SHA-256 of the id's UTF-8 bytes as lower-case hex.
     */
    fun hash(id: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
