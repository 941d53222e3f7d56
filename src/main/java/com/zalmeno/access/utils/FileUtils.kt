/*
 * Upload helpers that wrap a File as an OkHttp request body and turn a Bitmap into JPEG bytes
 * through ImageCompressor.compressImage.
 */
package com.zalmeno.access.utils

import android.graphics.Bitmap
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * A mime string that cannot be parsed gives a null media type rather than an error.
 */
fun File.filePathRequest(mimeType: String = "image/png"): RequestBody {
    return this.asRequestBody(mimeType.toMediaTypeOrNull())
}

object FileUtils {
    fun getBitmapStream(bitmap: Bitmap): ByteArray = ImageCompressor.compressImage(bitmap)
}
