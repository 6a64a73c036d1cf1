/*
 * Error row whose errorText becomes the list text, plus a button label.
 */
package app.stations

class ErrorItem(val buttonText: String, errorText: String) : ListItem(ItemType.TYPE_ERROR, text = errorText)
