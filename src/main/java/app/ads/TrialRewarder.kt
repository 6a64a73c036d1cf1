package app.ads

import app.core.BuildConfig
import app.core.TimeUtils
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Processes reward for rewarded trial.
 *
 */
object TrialRewarder {
    fun applyRewardedTrial(info: LandscapeInfo, rewardResult: RewardedVideoController.RewardResult) {
        info.setRewardedTrial(true)
        // A full reward gives three days with the timestamp cleared to 0.
        if (rewardResult.isFullReward()) {
            info.setTrialDaysCounter(3)
            info.setTrialTimestamp(0)
        } else {
            info.setTrialDaysCounter(1)
            // The timestamp is set one day minus five minutes in the past, i.e. now - 86,100,000
            // ms.
            info.setTrialTimestamp(TimeUtils.currentTimeMillis() - 86400000L + (5 * 60 * 1000).toLong())
            if (BuildConfig.isDebug) {
                // debug: 1 minute trial
                info.setTrialTimestamp(TimeUtils.currentTimeMillis() - 86400000L + (60 * 1000).toLong())
            }
        }
        // All settings are committed once, after every setter.
        info.apply()
    }
}
