/*
 * An event named "press" that carries the tapped view and its item.
 */
package app.banner.list

import android.view.View
import rs.lib.mp.event.Event2

class PressEvent(@JvmField val view: View, @JvmField val item: ListItem) : Event2("press")
