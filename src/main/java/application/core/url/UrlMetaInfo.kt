/*
 * Holds a page's optional title, favicon URL and content type.
 */
package application.core.url

data class UrlMetaInfo(
    val title: String? = null,
    val faviconUrl: String? = null,
    val contentType: String? = null,
) {
    companion object {
        val EMPTY = UrlMetaInfo()
    }
}
