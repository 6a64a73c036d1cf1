/*
 * Result of parsing a landscape link: the landscape id, set through setTargetUri, plus a comment.
 */
package app.main

internal class LandscapeLink {
  private var uri = ""
  var comment: String = ""

  val landscapeId: String
    get() = uri

    fun setTargetUri(value: String) {
    uri = value
  }
}
