package com.mimetix.monomusic.ui.screens

/**
 * Default `contentType` of `LazyListScope.items(...)` in ExploreScreen:
 * every item gets the null content type.
 */
internal object ExploreScreenNoContentType : (Any?) -> Any? {
    /**
     * Null for every item, so all rows share one content type.
     */
    override fun invoke(ignored: Any?): Any? = null
}
