/*
 * Serializable token-refresh body, encoded with the keys grant_type and refresh_token.
 */
package com.zalmeno.access.webservice.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenRequest(
    @SerialName("grant_type")
    val grantType : String,
    @SerialName("refresh_token")
    val refreshToken: String,
) {
    /**
     * Fills grantType with "refresh_token", so callers pass only the token.
     */
    constructor(refreshToken: String) : this("refresh_token", refreshToken)
}
