/*
 * Models a serializable request body linking an uploaded image id to a note, optional tags and
 * optional share data, and encodes it as JSON.
 */
package com.zalmeno.access.webservice.request

import com.zalmeno.access.webservice.Codable
import com.zalmeno.access.webservice.models.ShareExt
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class UploadImageRequest(
    val type: String,
    val uploadId: String,
    val tags: List<String>? = null,
    val note: MindNote,
    val shareExt: ShareExt?,
) : Codable {
    /**
     * These constructors wrap plain note text in MindNote; all but the last fix the type to
     * "Media", and this one leaves tags null.
     */
    constructor(imageid: String, mindNote: String, shareExt: ShareExt?) : this("Media", imageid, null, MindNote(mindNote), shareExt)
    constructor(imageid: String, tags: List<String>?, mindNote: String, shareExt: ShareExt?) : this("Media", imageid, tags, MindNote(mindNote), shareExt)
    constructor(type: String, imageid: String, tags: List<String>?, mindNote: String, shareExt: ShareExt?) : this(type, imageid, tags, MindNote(mindNote), shareExt)

    /**
     * The default Json omits fields left at their default, so null tags are dropped.
     */
    fun json(): String = Json.encodeToString(this)

}
