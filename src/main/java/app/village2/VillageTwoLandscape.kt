package app.village2

import app.scenery.PlaceholderLandscape

/**
 * The second village: its ground.
 */
class VillageTwoLandscape : PlaceholderLandscape(0x7a9a58)
