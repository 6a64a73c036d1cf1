package mask

/**
 * A stretch of a landscape's sky line: over x [start]..[end] the sky reaches down to [height]
 * (the landscape's own units, y down from its top). [isUpper] and [isLower] are kept as their
 * maker sets them; the mask reads neither.
 */
class Segment {
    var isUpper = false
    var isLower = false
    var start = 0f
    var end = 0f
    var height = 0f
}
