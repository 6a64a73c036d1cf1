package app.file

/**
 * The kinds of file the organizer's browse can open, told by the name's extension: a landscape
 * (.yla) or a photo (an image), which the photo editor opens.
 */
enum class FileTypes {
    LANDSCAPE,
    PHOTO;

    fun isLandscape(): Boolean = this == LANDSCAPE

    companion object {
        /**
         * Returns null when the extension is neither a landscape's nor an image's.
         */
        fun detect(path: String): FileTypes? {
            val extension = path.substringAfterLast('.', "").lowercase()
            return when (extension) {
                "yla" -> LANDSCAPE
                "jpg", "jpeg", "png" -> PHOTO
                else -> null
            }
        }
    }
}
