package network

/**
 * Creates the app's network tasks.
 */
object NetTaskFactory {
    fun createTextDownloadTask(url: String): TextDownloadTask = TextDownloadTask(url)

    fun createUploadTextTask(url: String, text: String): UploadTextTask = UploadTextTask(url, text)
}
