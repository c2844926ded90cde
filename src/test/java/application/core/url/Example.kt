package application.core.url

import kotlinx.coroutines.runBlocking

/** Prints the meta info of each URL given on the command line. */
fun main(args: Array<String>) = runBlocking {
    val fetcher = UrlMetaInfoFetcher()
    for (url in args) println("$url -> ${fetcher.fetchMetaInfo(url)}")
}
