/*
 * Builds a Ktor HTTP client on the CIO engine whose requests time out after five seconds.
 */
package application.core.url

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout

fun defaultUrlMetaInfoFetcherHttpClient(): HttpClient = HttpClient(CIO) {
    install(HttpTimeout) {
        requestTimeoutMillis = 5_000
    }
}
