/*
 * Builds a summer landscape on a 30 by 18 vector view. A season book part holds hills, crows,
 * balloons, ground, static sprites and an airplane, and a foreground of burdocks is added beside
 * it. A wind model follows the play state through doPlayChange and is disposed in doDispose, so
 * doInit must run before either. The foreground and balloon parts stay public for use from
 * outside.
 */
package app.landscape.seasonal

import app.core.FloatRange
import balloon.BalloonLandscapePart
import sprite.SpriteRangePart
import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.ForegroundPart
import yo.lib.mp.gl.landscape.parts.GroundPart
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.SpritePart

class SeasonalLandscape : Landscape() {
    lateinit var foreground: ForegroundPart
    private lateinit var windModel: WindModel
    lateinit var balloons: BalloonLandscapePart

    override fun doDispose() {
        windModel.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val landscapeView = LandscapeView(this)
        landscapeView.setVectorSize(30f, 18f)
        landscapeView.setVectorScale(1f)
        landscapeView.setScrollDistance(500f)
        this.setLandscapeView(landscapeView)

        // Parts placed in the season book take its season, which starts as summer; the foreground
        // sits outside the book, so it sets its own season.
        val seasonDrivenParts = SeasonBookPart("seasonBook")
        seasonDrivenParts.setSeason("summer")
        landscapeView.parts.add(seasonDrivenParts)

        this.windModel = WindModel()
        this.windModel.setContext(context)
        // The wind model starts with the current play state, and doPlayChange then keeps it in
        // sync.
        this.windModel.isPlay = isPlay()

        seasonDrivenParts.add(HillsLandscapePart())

        val birdsPart = BirdsPart(500f, "birds", "ground")
        birdsPart.species = "crow"
        birdsPart.setVectorHeight(125f)
        seasonDrivenParts.add(birdsPart)

        this.balloons = BalloonLandscapePart("balloons", "ground")
        // The offset is multiplied by the vector scale, so with the scale of 1 set above it stays
        // 672.
        this.balloons.setScrollOffset(672 * landscapeView.vectorScale)
        seasonDrivenParts.add(this.balloons)
        val ground = GroundPart("ground", 50f, 1000f)
        ground.setDistance(5000f)
        ground.parallaxDistance = 500f
        ground.isExtended = true
        seasonDrivenParts.add(ground)

        // The static sprites all use parallax 500, like the ground; the tree is built with 500 as
        // its second argument, while the house, both fences and the pond use 700.
        var part: LandscapePart = SpritePart("tree", 500f)
        part.parallaxDistance = 500f
        seasonDrivenParts.add(part)

        part = SpritePart("house", 700f)
        part.parallaxDistance = 500f
        seasonDrivenParts.add(part)

        part = SpritePart("fenceFront", 700f)
        part.parallaxDistance = 500f
        seasonDrivenParts.add(part)

        part = SpritePart("fenceBack", 700f)
        part.parallaxDistance = 500f
        seasonDrivenParts.add(part)

        part = SpritePart("pond", 700f)
        part.parallaxDistance = 500f
        seasonDrivenParts.add(part)

        val foreground = ForegroundPart("landscape/foreground")
        foreground.setVerticalOffset(-160f)
        foreground.vectorName = "landscape/foreground/burdocks"
        foreground.parallaxDistance = 300f
        foreground.setSeason("summer")
        landscapeView.parts.add(foreground)

        this.foreground = foreground

        val airplane = SpriteRangePart()
        // The airplane is kept within y 500 to 628 and x 1200 to 2000.
        airplane.yRange = FloatRange(500f, 628f)
        airplane.xRange = FloatRange(1200f, 2000f)
        seasonDrivenParts.add(airplane)
    }

    override fun doPlayChange(play: Boolean) {
        this.windModel.isPlay = play
    }

    companion object
}
