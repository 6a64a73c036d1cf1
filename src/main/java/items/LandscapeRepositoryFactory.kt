/*
 * Picks the landscape source for a category: a DocumentsLandscapeRepository once AppServices is
 * ready, otherwise a local FileLandscapeRepository, with debug builds turning on loading or
 * editable titles.
 */
package items

import app.core.BuildConfig
import app.services.AppServices

object LandscapeRepositoryFactory {
    fun create(categoryId: String): ItemSource {
        if (AppServices.ready) {
            val result = DocumentsLandscapeRepository(categoryId)
            result.setVisibleFlag(true)
            result.setLoadedFlag(BuildConfig.isDebug)
            return result
        }
        val result = FileLandscapeRepository(categoryId)
        result.setLocal(true)
        result.setEditable(BuildConfig.isDebug)
        return result
    }
}
