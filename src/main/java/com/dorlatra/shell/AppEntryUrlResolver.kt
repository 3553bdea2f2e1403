package com.dorlatra.shell

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object AppEntryUrlResolver {

    /**
     * Normalize a candidate URL used as the app entry page.
     * Rules:
     * - Accept only absolute http/https URLs.
     * - Preserve existing query params.
     * - If URL has root path (or empty) and no school parameter, append default school.
     */
    fun resolve(candidate: String?, fallbackUrl: String, defaultSchoolSlug: String): String {
        val fallback = fallbackUrl.trim()
        if (fallback.isBlank()) return candidate?.trim().orEmpty()

        val raw = candidate?.trim().orEmpty()
        if (raw.isBlank()) return fallback

        return runCatching {
            val parsed = URI(raw)
            val scheme = parsed.scheme?.lowercase().orEmpty()
            if (scheme != "http" && scheme != "https") return fallback

            val normalizedSlug = defaultSchoolSlug.trim()
            if (normalizedSlug.isBlank()) return parsed.toString()

            val existingSchool = queryParameter(parsed.rawQuery, "school")
            if (!existingSchool.isNullOrBlank()) return parsed.toString()

            val path = parsed.path.orEmpty()
            val isRootPath = path.isBlank() || path == "/"
            if (!isRootPath) return parsed.toString()

            val schoolParam = "school=${URLEncoder.encode(normalizedSlug, StandardCharsets.UTF_8.toString())}"
            val query = if (parsed.rawQuery.isNullOrBlank()) {
                schoolParam
            } else {
                "${parsed.rawQuery}&$schoolParam"
            }

            // The query is already escaped, so it is appended as it stands.
            URI(
                parsed.scheme,
                parsed.authority,
                parsed.path,
                null,
                null
            ).toString() + "?$query" + parsed.rawFragment?.let { "#$it" }.orEmpty()
        }.getOrElse { fallback }
    }

    private fun queryParameter(rawQuery: String?, name: String): String? {
        if (rawQuery.isNullOrBlank()) return null
        return rawQuery
            .split("&")
            .firstOrNull { it.substringBefore("=") == name }
            ?.substringAfter("=", missingDelimiterValue = "")
    }
}
