/*
 * Looks up a page's title, favicon URL and content type for a URL, going through an LRU cache
 * keyed by the URL string. A HEAD request reads the content type, and only text/html answers get a
 * GET whose body Ksoup parses for the head's title and icon tags. Icon candidates are ranked, then
 * resolved against the page URL, with a HEAD probe of /favicon.ico as the fallback. Timeouts and
 * other exceptions, including ones from that probe, produce UrlMetaInfo.EMPTY.
 */
package application.core.url

import com.fleeksoft.ksoup.Ksoup
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.takeFrom
import shared.util.lruCacheOf

private val logger = KotlinLogging.logger {}

class UrlMetaInfoFetcher(
    private val client: HttpClient = defaultUrlMetaInfoFetcherHttpClient(),
) {
    /**
     * Holds at most 512 entries, keyed by the exact URL string, so variants of one URL are fetched
     * separately.
     */
    private val cache = lruCacheOf<String, UrlMetaInfo>(512)

    suspend fun fetchMetaInfo(url: String): UrlMetaInfo {
        // Invalid URLs return EMPTY before the cache or network is touched.
        if (!UrlValidator().isValid(url)) return UrlMetaInfo.EMPTY
        return cache.getOrPut(url) { doFetchMetaInfo(url) }
    }

    private suspend fun doFetchMetaInfo(urlString: String): UrlMetaInfo {
        try {
            val headRequestBuilder = HttpRequestBuilder().apply {
                url(urlString)
                method = HttpMethod.Head
            }

            val contentType = HttpStatement(headRequestBuilder, client).execute().contentType()
                ?: return UrlMetaInfo.EMPTY

            // Parameters are dropped, so "text/html; charset=utf-8" is stored as "text/html".
            val contentTypeString = "${contentType.contentType}/${contentType.contentSubtype}"

            // Comparing without parameters keeps a charset from hiding HTML; other types return
            // only their content type.
            if (contentType.withoutParameters() != ContentType.Text.Html) {
                return UrlMetaInfo(contentType = contentTypeString)
            }

            val getRequestBuilder = HttpRequestBuilder().apply {
                url(urlString)
                method = HttpMethod.Get
            }

            val htmlString = HttpStatement(getRequestBuilder, client).execute().bodyAsText()
            // In the ranking below, nulls sort last, and maxByOrNull on a Boolean keeps the first
            // true, so it takes the largest PNG, else the largest icon. Example: [a.ico 64, b.png
            // 32, c.png null] gives b.png.
            val htmlMetadata = parseHtmlMetadata(htmlString)

            // Largest icon first, preferring PNG icons; falls back to /favicon.ico
            val faviconUrl = htmlMetadata
                .icons
                .sortedByDescending { it.size }
                .maxByOrNull { it.url.contains(".png", ignoreCase = true) }
                ?.url
                ?.let { if (!(it.startsWith("http:") || it.startsWith("https://"))) resolveUrl(urlString, it) else it.cleanUrl() }
                ?: getFaviconIcoFor(urlString)

            // Title and favicon may each be null even on success.
            return UrlMetaInfo(htmlMetadata.title, faviconUrl, contentTypeString)
        } catch (e: HttpRequestTimeoutException) {
            logger.debug { "Timeout fetching meta info for $urlString" }
            return UrlMetaInfo.EMPTY
        } catch (ex: Exception) {
            logger.warn(ex) { "Unable to fetch meta info for $urlString" }
            return UrlMetaInfo.EMPTY
        }
    }

    /**
     * Returns the favicon URL only for a 2xx HEAD answer; exceptions reach the caller's catch.
     */
    private suspend fun getFaviconIcoFor(urlString: String): String? {
        val faviconUrl = resolveUrl(urlString, "/favicon.ico")
        val requestBuilder = HttpRequestBuilder().apply {
            url(faviconUrl)
            method = HttpMethod.Head
        }
        return HttpStatement(requestBuilder, client)
            .execute()
            .takeIf { it.status.isSuccess() }
            ?.let { faviconUrl }
    }

    private fun resolveUrl(baseUrlString: String, relativePath: String): String {
        val baseUrl = URLBuilder().takeFrom(baseUrlString).apply {
            parameters.names().forEach { parameters.remove(it) }
            fragment = ""
        }.buildString()

        return URLBuilder().takeFrom(baseUrl)
            .takeFrom(relativePath)
            .buildString()
            .cleanUrl()
    }

    private fun parseHtmlMetadata(html: String): HtmlMetadata {
        val document = Ksoup.parse(html)
        // Only direct children of head are searched; without a head, title and icons are empty.
        val headChildren = document
            .headOrNull()
            ?.childElementsList()

        val titleElement = headChildren
            ?.firstOrNull { it.nameIs("title") }

        // An empty <title> may carry its text in a "no-title" attribute
        val title = titleElement
            ?.takeIf { it.hasText() }
            ?.text()
            ?: titleElement?.attr("no-title")?.takeIf { it.isNotBlank() }

        // Matching "icon" case-insensitively also accepts rel values such as "shortcut icon" and
        // "apple-touch-icon"; blank hrefs are skipped.
        val linkIcons = headChildren
            ?.filter { it.nameIs("link") }
            ?.mapNotNull { elem ->
                elem.takeIf { it.attr("rel").contains("icon", ignoreCase = true) }
                    ?.attr("href")
                    ?.takeIf { it.isNotBlank() }
                    ?.let { FaviconMetaInfo(it, parseIconSizes(elem.attr("sizes"))) }
            }
            .orEmpty()

        // The content attribute holds the tile image URL, and its sizes attribute is read the same
        // way as for links.
        val metaIcons = headChildren
            ?.filter { it.nameIs("meta") }
            ?.mapNotNull { elem ->
                elem.takeIf { it.attr("name").contains("msapplication-TileImage", ignoreCase = true) }
                    ?.attr("content")
                    ?.takeIf { it.isNotBlank() }
                    ?.let { FaviconMetaInfo(it, parseIconSizes(elem.attr("sizes"))) }
            }
            .orEmpty()

        // Whitespace-only titles become null.
        return HtmlMetadata(title?.trim()?.takeIf { it.isNotBlank() }, linkIcons + metaIcons)
    }

    /**
     * Keeps the widest width among space-separated entries: "16x16 32x32" gives 32, and "any"
     * gives null.
     */
    private fun parseIconSizes(sizes: String?): Int? = sizes
        ?.takeIf { it.isNotBlank() }
        ?.split(" ")
        ?.mapNotNull { it.split("x").first().toIntOrNull() }
        ?.maxOrNull()

    private companion object {
        // Removes every query parameter and the fragment, keeping scheme, host and path.
        fun String.cleanUrl(): String {
            return URLBuilder().takeFrom(this)
                .apply {
                    parameters.names().forEach { parameters.remove(it) }
                    fragment = ""
                }
                .buildString()
        }
    }

    private data class HtmlMetadata(
        val title: String?,
        val icons: List<FaviconMetaInfo>,
    )

    /**
     * A null size means no parseable sizes attribute.
     */
    private data class FaviconMetaInfo(
        val url: String,
        val size: Int?,
    )
}
