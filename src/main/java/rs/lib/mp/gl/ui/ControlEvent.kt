/*
 * Event object named "rsControl" that keeps a private reference to the control it is about.
 */
package rs.lib.mp.gl.ui

import rs.lib.mp.event.Event2

class ControlEvent(private val control: UiControl) : Event2("rsControl")
