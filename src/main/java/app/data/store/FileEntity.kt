package app.data.store

/**
 * A row of appdata_files: a file or folder below the appdata root and when it expires (GMT text).
 */
data class FileEntity(val relativePath: String, val expirationGmt: String)
