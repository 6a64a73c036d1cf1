/*
 * Turns landscape links into ids. If the last path segment parses as an Int, the link itself is
 * kept as the id; otherwise a prefixed name-style id is built from that segment. parseLinkInfo
 * also drops query and fragment, and takes the comment from the fragment.
 */
package app.main

import android.net.Uri

internal fun parseLinkInfo(url: String): LandscapeLink {
  var url = url
  val uri = Uri.parse(url)
  var fragment = uri.fragment
  val info = LandscapeLink()
  // A link such as .../634#commento-abc gives the comment abc and keeps the cleaned URL as the id.
  fragment = checkNotNull(fragment?.replace("commento-", ""))
  info.comment = fragment
  val builder = Uri.Builder()
  val cleanUri = builder.scheme(uri.scheme).authority(uri.authority).path(uri.path).build()
  url = cleanUri.toString()
  info.setTargetUri(url)
  val id = checkNotNull(cleanUri.lastPathSegment)
  try {
    id.toInt()
  } catch (e: NumberFormatException) {
    info.setTargetUri("example.weatherapp.$id")
  }
  return info
}

internal fun resolveLandscapeId(uri: String): String {
  val u = Uri.parse(uri)
  val id: String = checkNotNull(u.lastPathSegment)
  return try {
    id.toInt()
    uri
  } catch (e: NumberFormatException) {
    "example.weatherapp.$id"
  }
}
