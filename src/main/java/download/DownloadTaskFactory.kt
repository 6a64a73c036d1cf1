package download

/**
 * Creates the task that downloads a url into a directory.
 */
object DownloadTaskFactory {
    fun create(url: String, dirPath: String): DownloadTask = DownloadTask(url, dirPath)
}
