package town.area

/**
 * The first-line house of the lounge area, its door at the lounge's side.
 */
class LoungeHouse(path: String, distance: Float) : FirstLineHouse(path, distance, 800f, 1080f)
