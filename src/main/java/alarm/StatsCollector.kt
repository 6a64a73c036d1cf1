package alarm

/**
 * The host's statistics collector; the host creates it once its model has started. It collects
 * nothing of its own.
 */
class StatsCollector
