/*
 * Turns a file path string into an OkHttp request body with the given MIME type, which defaults to
 * image/png.
 */
package com.zalmeno.access.views.extensions

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

fun String.filePathRequest(mimeType: String = "image/png") : RequestBody {
    // An unparsable MIME type gives a null content type, and the file is read only when the body
    // is written.
    return File(this).asRequestBody(contentType = mimeType.toMediaTypeOrNull())
}
