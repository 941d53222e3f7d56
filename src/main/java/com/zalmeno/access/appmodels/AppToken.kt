package com.zalmeno.access.appmodels

import com.zalmeno.access.webservice.Codable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.Serializable

@Serializable
data class AppToken(
    val token: String,
    val expiry: String,
    val refreshToken: String? = null
): Codable {
    /**
     * Parsed again on every read and never cached; a null parse result yields the current time.
     * The expiry is UTC with seven fractional digits, of which the first three (milliseconds) are
     * read.
     */
    val expiryDate: Date
        get() {
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
            return dateFormatter.parse(expiry.replace(Regex("(\\.\\d{3})\\d+"), "$1")) ?: Date()
        }
}
