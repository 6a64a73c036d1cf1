/*
 * Pairs a timestamp with a Point2 position for drag velocity averaging.
 */
package app.soccer

import rs.lib.mp.pixi.Point2

class TimedPoint(val time: Long, val point: Point2)
