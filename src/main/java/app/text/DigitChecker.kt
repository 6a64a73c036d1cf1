package app.text

/**
 * Tells digits apart for text layout: numbers keep left-to-right order inside right-to-left text.
 */
object DigitChecker {
    /**
     * True for a decimal digit of any script (0-9, Arabic-Indic, ...).
     */
    @JvmStatic
    fun isDigit(c: Char): Boolean = Character.isDigit(c)
}
