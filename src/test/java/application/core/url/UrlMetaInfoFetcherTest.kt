/*
 * Checks UrlMetaInfoFetcher against a mock HTTP engine that logs each request as method, host and
 * path, then answers through a per-test lambda. The tests cover extraction from HTML, non-HTML
 * answers, the /favicon.ico fallback, invalid URLs and caching. The requests list is shared by
 * every fetcher built in one test, so the tests can assert exactly which calls went out.
 */
package application.core.url

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class UrlMetaInfoFetcherTest {
    private val requests = mutableListOf<String>()

    private fun fetcher(answer: MockRequestHandleScope.(HttpRequestData) -> HttpResponseData) =
        UrlMetaInfoFetcher(HttpClient(MockEngine {
            requests += "${it.method.value} ${it.url.host}${it.url.encodedPath}"
            answer(it)
        }))

    /**
     * A null type sends no Content-Type header at all.
     */
    private fun MockRequestHandleScope.page(body: String, type: String? = "text/html; charset=utf-8") =
        respond(body, HttpStatusCode.OK, if (type == null) headersOf() else headersOf(HttpHeaders.ContentType, type))

    @Test
    fun `html page gives trimmed title, largest png icon and html type`() = runBlocking {
        val f = fetcher {
            if (it.url.encodedPath == "/abs") page("""<head><link rel="icon" href="https://cdn.test/i.png?v=1#x"></head>""")
            else if (it.url.encodedPath == "/d/rel") page("""<head><link rel="icon" href="icons/r.png?v=2"></head>""")
            else if (it.url.encodedPath == "/d/proto") page("""<head><link rel="icon" href="//cdn.test/p.png"></head>""")
            else page("""<html><head><title>  Home  </title>
                <link rel="icon" href="/small.png" sizes="16x16"><link rel="icon" href="/i/big.png" sizes="16x16 64x64">
                <link rel="icon" href="/huge.ico" sizes="128x128"></head></html>""")
        }
        // The title is trimmed from "  Home  ", and the charset parameter is dropped from the
        // type. The 64x64 entry beats /small.png's 16x16, while the 128x128 .ico is not chosen.
        assertEquals(UrlMetaInfo("Home", "http://site.test/i/big.png", "text/html"), f.fetchMetaInfo("http://site.test/a/page"))
        // The query and fragment are stripped from an absolute icon URL.
        assertEquals("https://cdn.test/i.png", f.fetchMetaInfo("http://site.test/abs").faviconUrl)
        // The relative href resolves against /d/, the page's directory, and its query is dropped.
        assertEquals("http://site.test/d/icons/r.png", f.fetchMetaInfo("http://site.test/d/rel").faviconUrl)
        // The protocol-relative href takes the page's http scheme.
        assertEquals("http://cdn.test/p.png", f.fetchMetaInfo("http://site.test/d/proto").faviconUrl)
    }

    @Test
    fun `non html answers give only their content type and send no GET`() = runBlocking {
        val f = fetcher { if (it.url.encodedPath == "/doc.pdf") page("%PDF", "application/pdf") else page("x", null) }
        assertEquals(UrlMetaInfo(contentType = "application/pdf"), f.fetchMetaInfo("http://site.test/doc.pdf"))
        // An answer without a Content-Type yields EMPTY.
        assertEquals(UrlMetaInfo.EMPTY, f.fetchMetaInfo("http://site.test/none"))
        // Only HEAD requests appear, so non-HTML answers trigger no GET.
        assertEquals(listOf("HEAD site.test/doc.pdf", "HEAD site.test/none"), requests)
    }

    @Test
    fun `page without icons falls back to favicon ico only when it answers 2xx`() = runBlocking {
        val f = fetcher {
            if (it.url.encodedPath != "/favicon.ico") page("""<html><head><title no-title="Fallback"></title></head></html>""")
            else respond("", if (it.url.host == "up.test") HttpStatusCode.OK else HttpStatusCode.NotFound)
        }
        // The fallback icon sits at the host root, with the page's path and query dropped.
        assertEquals(UrlMetaInfo("Fallback", "http://up.test/favicon.ico", "text/html"), f.fetchMetaInfo("http://up.test/a/b?q=1"))
        // A 404 for /favicon.ico leaves faviconUrl null.
        assertEquals(UrlMetaInfo("Fallback", null, "text/html"), f.fetchMetaInfo("http://down.test/"))
    }

    @Test
    fun `invalid url sends nothing and failures and successes are cached`() = runBlocking {
        val f = fetcher { if (it.url.host == "bad.test") error("boom") else page("", "text/plain") }
        assertEquals(UrlMetaInfo.EMPTY, f.fetchMetaInfo("not a url"))
        // A rejected URL sends no request.
        assertEquals(emptyList(), requests)
        repeat(2) {
            assertEquals(UrlMetaInfo.EMPTY, f.fetchMetaInfo("http://bad.test/"))
            assertEquals("text/plain", f.fetchMetaInfo("http://ok.test/").contentType)
        }
        // Each host was asked only once over two rounds, so the thrown error and the success both
        // came from the cache.
        assertEquals(listOf("HEAD bad.test/", "HEAD ok.test/"), requests)
    }
}
