package util

import android.text.Spanned

/**
 * The text of the spans without their markup, trimmed of the line breaks that HTML paragraphs
 * leave at the end.
 */
fun Spanned.spannedToString(): String = toString().trimEnd('\n')
