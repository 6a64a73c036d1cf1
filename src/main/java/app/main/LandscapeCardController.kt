/*
 * Opens the landscape organizer focused on one landscape, optionally replying to a comment.
 * openLandscapeUrl parses a link that carries a comment, openLandscapeById resolves a bare link
 * with no comment, and both go through openLandscapeCard. That method stores the id and comment in
 * fields, then openCardWithBundle reads them back. It builds a view item with a thumbnail and
 * packs the scroll target and the reply params, as JSON, into a Bundle. It logs an analytics
 * action and hands the Bundle to LandscapeOrganizerController.
 */
package app.main

import android.net.Uri
import android.os.Bundle
import app.landscape.organizer.ReplyToCommentParams
import app.core.AnalyticsFacade
import java.util.HashMap
import app.filter.NativeLandscapeRepository
import app.organizer.LandscapeViewItem
import app.prompt.AnalyticsCategories
import app.prompt.Log2
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeCardController {
  var controller: LandscapeOrganizerController
  /**
   * These are read only by openCardWithBundle, which runs only after openLandscapeCard has
   * assigned both fields.
   */
  private var landscapeId = "http://landscape.weatherapp.example/l/634"
  private var parentComment: String? = "parent 1"

  constructor(landscapeOrganizerController: LandscapeOrganizerController) {
    this.controller = landscapeOrganizerController
  }

  /**
   * The short id is the last path segment, or the whole id if there is none; an id ending in
   * /l/634 gives 634. Remote ids get a server thumbnail from that short id, native ids get a
   * repository thumbnail, and any other id gets none.
   */
  private fun createLandscapeItem(landscapeId: String): LandscapeViewItem {
    val landscapeItem = LandscapeViewItem("some other category", landscapeId)
    landscapeItem.showComments = true
    val uri = Uri.parse(landscapeId)
    landscapeItem.shortId = uri.lastPathSegment ?: landscapeId
    if (LandscapeInfo.isRemote(landscapeId)) {
      landscapeItem.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscapeItem.shortId)
    } else if (LandscapeInfo.isNative(landscapeId)) {
      landscapeItem.thumbnailUrl =
        NativeLandscapeRepository.buildThumbnailUrl(landscapeId)
    } else {
      landscapeItem.thumbnailUrl = null
    }
    return landscapeItem
  }

  private fun openCardWithBundle() {
    val landscapeItem = createLandscapeItem(landscapeId)
    val arguments = Bundle()
    val params = ReplyToCommentParams(parentComment, landscapeItem)
    arguments.putString(
      "extra_scroll_to_landscape",
      landscapeId
    )
    arguments.putBoolean("extra_scroll_to_middle", true)
    arguments.putString("reply_to_comment_params", params.toJsonString())
    val eventParams: MutableMap<String, String> = HashMap()
    eventParams["name"] = "view_landscape_card_open_landscape"
    AnalyticsFacade.logEvent(AnalyticsCategories.CATEGORY_ACTION, eventParams)
    controller.openOrganizer(arguments)
  }

  /**
   * parseLinkInfo throws IllegalStateException if the URL has no fragment.
   */
  fun openLandscapeUrl(url: String) {
    val link = parseLinkInfo(url)
    openLandscapeCard(link.landscapeId, link.comment)
  }

  fun openLandscapeCard(landscapeId: String, parentComment: String?) {
    Log2.debug("LandscapeCardController", "openLandscapeCard: $landscapeId, comment=$parentComment")
    this.landscapeId = landscapeId
    this.parentComment = parentComment
    openCardWithBundle()
  }

  fun openLandscapeById(url: String) {
    openLandscapeCard(
      resolveLandscapeId(url),
      null
    )
  }
}
