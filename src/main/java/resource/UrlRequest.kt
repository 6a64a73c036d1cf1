package resource

import locator.PathLocator

/**
 * A request for the file at a path or URL.
 */
class UrlRequest(url: String) : PathLocator(url)
