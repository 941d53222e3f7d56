package com.zalmeno.access.webservice.models

import kotlinx.serialization.Serializable

/**
 * The server may leave out refreshToken; callers then keep the one they hold.
 */
@Serializable
data class AuthToken(
    val token: String,
    val expires: String,
    val refreshToken: String? = null,
    val user: User
)
