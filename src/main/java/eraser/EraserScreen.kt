package eraser

/**
 * The screens of the photo landscape editor, in the order the editor goes through them; [id]
 * names the screen in the intent that opens the editor on it.
 */
enum class EraserScreen(val id: String) {
    ROTATE("rotate"),
    ERASER_CHOICE("eraser_choice"),
    SKY_EDITOR("sky_editor"),
    HORIZON_LEVEL("horizon_level"),
    CROP("crop"),
    OUTLINE("outline"),
    PROPERTIES("properties")
}
