package yo.lib.mp.gl.landscape.parts

import app.observable.LandscapeContextDelta
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.location.climate.ClimateUtil
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * A book of the landscape's art with one page per season (a container named by the season id):
 * only the page of the current season shows, and the book's parts attach to that page. The
 * season follows the location's day, in the landscape's climate, unless setSeason fixes it.
 */
open class SeasonBookPart(path: String?) : LandscapePart(path) {
    private var fixedSeasonId: String? = null
    private var index = -1

    /**
     * The season whose page shows now; null until attached.
     */
    var seasonId: String? = null
        private set

    /**
     * The book belongs to the landscape; its pages go in at the given child index of the parent's
     * container (0: beneath the other layers).
     */
    fun setup(landscape: Landscape, index: Int) {
        this.landscape = landscape
        this.index = index
    }

    fun setSeason(seasonId: String) {
        fixedSeasonId = seasonId
        if (isAttached) turnTo(seasonId)
    }

    /**
     * The fixed season, else the location's season as the landscape's climate shows it.
     */
    private fun requestSeasonId(): String {
        val fixed = fixedSeasonId
        if (fixed != null) return fixed
        val seasonId: String = context.getDay().getSeasonId() ?: SeasonMap.SEASON_SUMMER
        if (landscape.climate == ClimateUtil.DEFAULT) return seasonId
        return ClimateUtil.reflectSeasonId(ClimateUtil.DEFAULT, landscape.climate, seasonId) ?: seasonId
    }

    override fun doAttach() {
        val ob = checkNotNull(dob)
        val parent = ob.parent
        if (index != -1 && parent != null) {
            parent.addChildAt(ob, minOf(index, parent.children.size - 1))
        }
        showPage(requestSeasonId())
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.day) turnTo(requestSeasonId())
    }

    private fun turnTo(seasonId: String) {
        if (seasonId == this.seasonId) return
        detachChildren()
        showPage(seasonId)
        attachChildren()
    }

    private fun showPage(seasonId: String) {
        val book = checkNotNull(dob) as DisplayObjectContainer
        var page = book.getChildByNameOrNull(seasonId) as? DisplayObjectContainer
        if (page == null) {
            page = DisplayObjectContainer()
            page.name = seasonId
            book.addChild(page)
        }
        for (child in book.children) {
            child.isVisible = child === page
        }
        customContainer = page
        this.seasonId = seasonId
    }
}
