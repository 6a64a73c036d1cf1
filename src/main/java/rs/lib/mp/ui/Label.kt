/*
 * Lays out an optional bitmap followed by a text field in a row with cross alignment 2; setCaption
 * skips equal text and writes "" for null.
 */
package rs.lib.mp.ui

import app.layout2.RowLayout
import rs.lib.mp.pixi.Bitmap2
import app.landscape.core.TextField

class Label(bitmap: Bitmap2?, txt: TextField): LayoutContainer(RowLayout()) {
	private val textField: TextField

	init {
		(this.getLayout() as RowLayout).setCrossAlignment(2)
		if (bitmap != null) this.addChild(bitmap)
		this.addChild(txt)
		this.textField = txt
	}

	constructor(txt: TextField): this(null, txt)

	fun setCaption(s: String?) {
		if (this.textField.getText() == s) return
		this.textField.setText(s ?: "")
		this.invalidate()
	}

	fun getTxt(): TextField {
		return this.textField
	}

	fun setGap(f1: Float) {
		(this.getLayout() as RowLayout).setSpacing(f1)
	}

}
