/*
 * Marks a landscape as a rewarded trial and applies the change. A full reward sets a three-day
 * counter with timestamp 0; otherwise the counter is one day and the timestamp is backdated.
 */
package app.ads

import app.core.BuildConfig
import app.core.TimeUtils
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Processes reward for rewarded trial.
 *
 */
object TrialRewarder {
    fun applyRewardedTrial(info: LandscapeInfo, rewardResult: RewardedVideoController.Result) {
        info.isRewardedTrial = true
        if (rewardResult.isFullReward()) {
            info.trialDaysCounter = 3
            info.trialTimestamp = 0
        } else {
            info.trialDaysCounter = 1
            // The timestamp is 86,400,000 − 300,000 = 86,100,000 ms (24 hours minus 5 minutes)
            // before now; the debug build uses 24 hours minus 1 minute.
            info.trialTimestamp = TimeUtils.currentTimeMillis() - 86400000L + (5 * 60 * 1000).toLong()
            if (BuildConfig.isDebug) {
                // debug: 1 minute trial
                info.trialTimestamp = TimeUtils.currentTimeMillis() - 86400000L + (60 * 1000).toLong()
            }
        }
        info.apply()
    }
}
