package app.valdero.preview

/**
 * The photo editor's activity as its screens report to it: a flag set here goes into the result
 * the editor hands back to the screen that opened it.
 */
interface EditorResultHolder {
    fun setBoolean(key: String, value: Boolean)
}
