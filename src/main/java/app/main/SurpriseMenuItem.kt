/*
 * Holds one row of the surprise menu: the id the controller dispatches on, a kind, an icon
 * resource or emoji, a title and display flags. The three-argument constructor sets kind 0, and
 * createSeparator sets kind 1.
 */
package app.main

internal class SurpriseMenuItem(
    @JvmField var itemId: Int,
    @JvmField var kind: Int,
    @JvmField var iconRes: Int,
    @JvmField var title: String?
) {
    @JvmField
    var emoji: String? = null

    @JvmField
    var subtitle: String? = null

    @JvmField
    var highlighted: Boolean = false
    var startTime = -1L
    var endTime = -1L

    @JvmField
    var separator: Boolean = false
    var tag: String? = null

    constructor(itemId: Int, iconRes: Int, title: String?) : this(itemId, 0, iconRes, title)

    companion object {
        fun createSeparator(): SurpriseMenuItem {
            return SurpriseMenuItem(0, 0, "separator").apply {
                // separator kind
                kind = 1
            }
        }
    }

    override fun toString(): String {
        return "item id=$itemId"
    }
}
