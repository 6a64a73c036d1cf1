package app.buffer

/**
 * A point or direction in 2D, such as a bezier control point; one value sets both coordinates.
 */
class ControlPoint(var x: Float, var y: Float) {

    constructor(value: Float) : this(value, value)

    constructor() : this(0f)
}
