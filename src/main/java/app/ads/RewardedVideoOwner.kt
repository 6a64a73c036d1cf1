package app.ads

import adapi.ConsentController

/**
 * Holds the rewarded video ad's id and the consent controller its requests are built with.
 */
class RewardedVideoOwner(val adId: String, val config: ConsentController?)
