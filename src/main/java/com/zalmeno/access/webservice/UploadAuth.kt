package com.zalmeno.access.webservice

import kotlinx.serialization.Serializable

/**
 * Where to PUT the bytes of one upload, and the bearer token for that request.
 */
@Serializable
data class UploadAuth(
    val url: String,
    val token: String
)
