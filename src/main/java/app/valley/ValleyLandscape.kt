package app.valley

/**
 * The valley (com.yowindow.valley) that LandscapeRegistry creates is the winter folder's landscape:
 * its sheep pasture, river, village and the valley's sounds.
 */
typealias ValleyLandscape = winter.WinterLandscape
