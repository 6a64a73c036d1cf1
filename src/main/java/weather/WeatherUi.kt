package weather

import app.debug2.Localizer

/**
 * How the stage's weather lines show a weather part's error code: some codes hide the line, the
 * others show the line's header with a question mark.
 */
class WeatherUi {
    /**
     * A part the weather provider does not report is hidden rather than shown as an error.
     */
    fun isHiddenError(code: String): Boolean {
        return code == NOT_PROVIDED
    }

    fun formatError(header: String, code: String): String {
        return "$header:  " + Localizer.translate("Error") + " ?"
    }

    fun dispose() {
    }

    companion object {
        const val NOT_PROVIDED = "notProvided"
    }
}
