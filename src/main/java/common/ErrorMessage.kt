/*
 * Holds an error message text and whether it may be cancelled.
 */
package common

class ErrorMessage(var message: String, var cancelable: Boolean)
