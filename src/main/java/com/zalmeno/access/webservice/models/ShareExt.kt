/*
 * Serializable record naming a share by id and source, also implementing Codable.
 */
package com.zalmeno.access.webservice.models

import com.zalmeno.access.webservice.Codable
import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class ShareExt(
    val id: String,
    val source: String
) : Codable {
    companion object {
        /**
         * Each call makes a new random UUID id and always sets the same fixed source.
         */
        fun create(): ShareExt = ShareExt(
            id = UUID.randomUUID().toString(),
            source = "ShareExtension"
        )
    }
}
