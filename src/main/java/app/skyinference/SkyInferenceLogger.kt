package app.skyinference

import app.core.AnalyticsFacade

/**
 * Reports what went wrong with a sky mask from the inference server.
 */
object SkyInferenceLogger {
    fun logError(kind: String) {
        AnalyticsFacade.logEvent("sky_inference_error", mapOf("kind" to kind))
    }
}
