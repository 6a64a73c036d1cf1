package yo.activity

/**
 * Thrown when the intent that starts the main screen names something that can't be opened.
 */
class YoActivityInputException(message: String) : Exception(message)
