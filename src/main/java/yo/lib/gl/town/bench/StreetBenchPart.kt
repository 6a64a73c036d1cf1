package yo.lib.gl.town.bench

/**
 * A bench standing on the street itself, where passers-by may sit.
 */
open class StreetBenchPart(path: String?, distance: Float, seatCount: Int) : BenchPart(path, distance, seatCount)
