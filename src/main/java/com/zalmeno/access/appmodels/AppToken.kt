package com.zalmeno.access.appmodels

import com.zalmeno.access.webservice.Codable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class AppToken(
    val token: String,
    val expiry: String,
    val refreshToken: String? = null
): Codable {
    /**
     * Parsed again on every read and never cached; a null parse result yields the current time.
     */
    val expiryDate: Date
        get() {
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.US)
            return dateFormatter.parse(expiry) ?: Date()
        }
}
