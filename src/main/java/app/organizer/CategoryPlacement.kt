/*
 * Records a category's id and position plus vertical, middle and highlighted display flags;
 * toString leaves out highlighted.
 */
package app.organizer

class CategoryPlacement(@JvmField var categoryId: String, @JvmField var position: Int) {
    @JvmField var vertical = true
    @JvmField var middle = false
    @JvmField var highlighted = false

    override fun toString(): String {
        return "cat=$categoryId, x=$position, vertical=$vertical, middle=$middle"
    }
}
