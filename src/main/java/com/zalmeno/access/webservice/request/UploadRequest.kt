/*
 * Describes one upload as a serializable Codable payload. Each secondary constructor takes the
 * note as a plain string and wraps it in MindNote before delegating to the primary constructor.
 */
package com.zalmeno.access.webservice.request

import com.zalmeno.access.webservice.Codable
import com.zalmeno.access.webservice.models.ShareExt
import kotlinx.serialization.Serializable

@Serializable
data class UploadRequest(
    val type: String,
    val content: String? = null,
    val url: String? = null,
    val tags: List<String>? = null,
    val note: MindNote,
    val source: String? = null,
    val share: ShareExt? = null
): Codable {

    /**
     * Builds a note upload: the type comes from AppUploadType.Note.text, while url and tags stay
     * null.
     */
    constructor(content: String, mindNotes: String, source: String?, share: ShareExt?) :
            this(AppUploadType.Note.text, content, null, null, MindNote(mindNotes), source, share)

    /**
     * Mirrors the primary constructor, except that tags must be non-null here.
     */
    constructor(type: String, content: String?, url: String?, tags: List<String>, mindNotes: String, source: String?, share: ShareExt?) :
            this(type, content, url, tags, MindNote(mindNotes), source, share)
}
