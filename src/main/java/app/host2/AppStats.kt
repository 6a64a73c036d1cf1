package app.host2

/**
 * The host's statistics holder; the host creates it with itself.
 */
class AppStats
