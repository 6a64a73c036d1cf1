package resource

import android.content.Context
import locator.Locator

/**
 * An Android resource by its id, read through the context's resources.
 */
class ResourceLocator(val resources: Context?, val resourceId: Int) : Locator {
    override fun toString(): String = "resource:$resourceId"
}
