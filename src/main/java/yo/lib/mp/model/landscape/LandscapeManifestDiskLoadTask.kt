package yo.lib.mp.model.landscape

import app.core.TimeUtils
import app.debug2.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.file.FileTextReader
import rs.lib.mp.file.ZipExtractor
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.CoroutineTask

class LandscapeManifestDiskLoadTask(val url: String) : CoroutineTask(TimeUtils.getGlobalScope()) {
    var result: LandscapeManifest? = null
        private set

    /**
     * Returns null only when the text does not parse as a JSON object; exceptions thrown inside
     * readJson are not caught here.
     */
    private fun loadJson(data: String): LandscapeManifest? {
        val json = JsonHelpers.tryParseObject(data) ?: return null
        val landscapeManifest = LandscapeManifest()
        landscapeManifest.readJson(json)
        landscapeManifest.seal()
        return landscapeManifest
    }

    override fun doRun() {
        log("doStart: $url")
        val isFileUrl = url.startsWith("file://")
        val isContentUrl = url.startsWith("content://")
        val isAssetsUrl = url.startsWith("assets://")

        val text =
            if (isContentUrl) {
                // For content and zip sources, r.text holds the extracted manifest text, which is
                // parsed as JSON below.
                val r = ZipExtractor.readFromUrl(url, "landscape.ywlj")
                val error = r.error
                if (error != null) {
                    errorFinish(error)
                    return
                }
                r.text
            } else if (isAssetsUrl) {
                FileTextReader.readText(url)
            } else if (isFileUrl) {
                val childPath = url.substring(7)
                val directory = LocalDirectory(childPath)
                // A directory is read as an unpacked package containing landscape.ywlj; any other
                // path is opened as a zip archive that holds that entry.
                if (directory.isDirectory()) {
                    FileTextReader.readText(LocalDirectory(childPath, "landscape.ywlj").absolutePath)
                } else {
                    val r = ZipExtractor.readFromZip(directory, "landscape.ywlj")
                    val error = r.error
                    if (error != null) {
                        errorFinish(error)
                        return
                    }
                    r.text
                }
            } else {
                errorFinish(RsError("error", """
                    Unexpected scheme
                    url: "$url"
                """.trimIndent()))
                return
            }

        // Reached when the chosen reader returned null text without reporting an error.
        if (text == null) {
            errorFinish(RsError("error", Localizer.translate("Error")))
            return
        }

        // result is assigned before the check, so on a JSON error it stays null.
        result = loadJson(text)
        if (result == null) {
            errorFinish(RsError("error", "Manifest JSON error"))
            return
        }
    }
}
