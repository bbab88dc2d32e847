package com.mimetix.monomusic.ui.screens

/**
 * Default `contentType` of the nested `LazyListScope.items(...)` in ExploreScreen:
 * every item gets the null content type.
 */
internal object ExploreScreenNestedNoContentType : (Any?) -> Any? {
    /**
     * Null for every nested row, so all of them share one content type.
     */
    override fun invoke(ignored: Any?): Any? = null
}
