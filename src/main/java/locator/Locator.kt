package locator

/**
 * Where a bitmap or data file is loaded from.
 */
interface Locator
