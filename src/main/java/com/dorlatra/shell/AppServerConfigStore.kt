/*
 * Keeps the web entry URL that the user chose in private shared preferences and derives the URLs
 * the shell uses from it. Reads and writes both pass through AppEntryUrlResolver with the build's
 * fallback URL and default school slug, so a blank or non-http value turns into that fallback. The
 * API base is taken from the effective entry URL by dropping its query and fragment.
 */
package com.dorlatra.shell

import android.content.Context
import android.content.SharedPreferences
import java.net.URI

class AppServerConfigStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("schoolapp_shell_server", Context.MODE_PRIVATE)

    fun effectiveWebEntryUrl(): String {
        val saved = prefs.getString(KEY_WEB_ENTRY_URL, null)
        return AppEntryUrlResolver.resolve(
            candidate = saved,
            fallbackUrl = BuildConfig.APP_WEB_ENTRY_URL,
            defaultSchoolSlug = BuildConfig.APP_DEFAULT_SCHOOL_SLUG
        )
    }

    fun effectiveApiBaseUrl(): String {
        // The build's base URL is used only when the effective entry URL has no authority, is not
        // http or https, or cannot be parsed.
        return deriveApiBaseUrl(effectiveWebEntryUrl()) ?: BuildConfig.APP_BASE_URL
    }

    fun saveWebEntryUrl(rawUrl: String) {
        // A blank or invalid input resolves to the fallback URL, and that fallback is what gets
        // stored.
        val normalized = AppEntryUrlResolver.resolve(
            candidate = rawUrl,
            fallbackUrl = BuildConfig.APP_WEB_ENTRY_URL,
            defaultSchoolSlug = BuildConfig.APP_DEFAULT_SCHOOL_SLUG
        )
        prefs.edit()
            .putString(KEY_WEB_ENTRY_URL, normalized)
            .apply()
    }

    fun clearWebEntryUrl() {
        prefs.edit()
            .remove(KEY_WEB_ENTRY_URL)
            .apply()
    }

    private fun deriveApiBaseUrl(rawUrl: String): String? {
        return runCatching {
            val parsed = URI(rawUrl)
            val scheme = parsed.scheme?.lowercase().orEmpty()
            val authority = parsed.authority ?: return null
            if (scheme != "http" && scheme != "https") return null

            val normalizedPath = parsed.path
                .orEmpty()
                .let { if (it == "/") "" else it }

            val base = URI(scheme, authority, normalizedPath, null, null)
            base.toString()
        }.getOrNull()
    }

    companion object {
        private const val KEY_WEB_ENTRY_URL = "web_entry_url"
    }
}
