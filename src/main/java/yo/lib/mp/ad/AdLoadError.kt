/*
 * Reports an ad load failure as an RsError with a translated "Error" message, keeping an integer
 * code that defaults to -1.
 */
package yo.lib.mp.ad

import app.debug2.Localizer
import rs.lib.mp.RsError

class AdLoadError(private val code: Int = -1) : RsError("error", Localizer.translate("Error")) {

}
