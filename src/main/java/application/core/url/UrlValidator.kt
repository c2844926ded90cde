package application.core.url

import java.net.URI

class UrlValidator {
    /** True only for an absolute http or https URL with a host. */
    fun isValid(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        return uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrBlank()
    }
}
