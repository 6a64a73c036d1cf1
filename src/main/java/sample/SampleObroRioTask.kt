/*
 * Sky mask task that, on start, sets a fixed pair of segments at scale 1.5: an upper one from 0 to
 * 320 and a lower one from 468 to 960, both with height 865.
 */
package sample

import mask.Segment
import mask.SkyMaskTaskBase

internal class SampleObroRioTask(landscapeId: String) : SkyMaskTaskBase(landscapeId) {
    init {
        scale = 1.5f
    }

    override fun doStart() {
        super.doStart()
        val segments = ArrayList<Segment>()
        var s = Segment()
        s.isUpper = true
        s.isLower = false
        s.start = 0f
        s.end = 320f
        s.height = 865f
        segments.add(s)
        s = Segment()
        s.isUpper = false
        s.isLower = true
        s.start = 468f
        s.end = 960f
        s.height = 865f
        segments.add(s)
        setSegments(segments)
    }

    companion object
}
