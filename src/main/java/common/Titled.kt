/*
 * Pairs a mutable integer code with a title string.
 */
package common

class Titled(var code: Int, var title: String)
