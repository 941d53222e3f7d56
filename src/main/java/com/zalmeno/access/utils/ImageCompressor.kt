package com.zalmeno.access.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Rect
import android.net.Uri
import android.util.Log
import android.util.Size
import java.io.ByteArrayOutputStream
import java.io.InputStream

object ImageCompressor {
    const val IMAGE_WIDTH = 500

    fun decodeScaledBitmap(ctx: Context, image: Uri): Bitmap? {
        val imageSize = getImageSize(ctx, image)
        val targetWidth = kotlin.math.min(IMAGE_WIDTH, imageSize.width)
        val sampleSize = calculateSampleSize(imageSize.width, targetWidth)
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inDensity = imageSize.width
            // The decoder samples the width down by sampleSize, then scales by
            // inTargetDensity/inDensity to land on targetWidth. Example: 1200 wide gives sample 2,
            // so 600 is scaled by 1000/1200 to 500.
            inTargetDensity = targetWidth * sampleSize
        }

        // A second stream is opened because the bounds pass has already consumed the first.
        val stream = ctx.contentResolver.openInputStream(image) ?: return null
        return stream.use { BitmapFactory.decodeStream(it, null, options) }?.also { bitmap ->
            bitmap.setDensity(ctx.resources.displayMetrics.densityDpi)
        }
    }

    /**
     * Reads only the header for dimensions. A null stream from the resolver throws here.
     */
    private fun getImageSize(ctx: Context, image: Uri): Size {
        // Get the dimensions of the bitmap
        val inputStream: InputStream = ctx.contentResolver.openInputStream(image)!!
        val options = BitmapFactory.Options()
        // Set the inJustDecodeBounds property to true so that the decoder does not load the image into memory, but only reads its dimensions
        options.inJustDecodeBounds = true
        // Decode the image file, which results in a null bitmap and a non-null `outWidth` and `outHeight` parameter containing its dimensions.
        inputStream.use { BitmapFactory.decodeStream(it, null, options) }
        return Size(options.outWidth, options.outHeight)
    }

    /**
     * Returns the largest power of two that keeps currentWidth/sample at or above requiredWidth.
     * Example: 2000 and 500 give halfWidth 1000, so 1 becomes 2, then 4; 1000/4 < 500 stops, and
     * 2000/4 = 500.
     */
    internal fun calculateSampleSize(currentWidth: Int, requiredWidth: Int): Int {
        var inSampleSize = 1

        if (currentWidth > requiredWidth) {
            val halfWidth: Int = currentWidth / 2

            // Calculate the largest inSampleSize value that is a power of 2
            while (halfWidth / inSampleSize >= requiredWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    fun decodeScaledBitmapWithTargetSize(ctx: Context, image: Uri): Bitmap {
        val source = ImageDecoder.createSource(ctx.contentResolver, image)
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val currentSize = info.size
            val sampleSize =
                calculateSampleSize(currentSize.width, kotlin.math.min(IMAGE_WIDTH, currentSize.width))
            val size = Size(currentSize.width / sampleSize, currentSize.height / sampleSize)
            decoder.setTargetSampleSize(sampleSize)
            // Keeps the whole sampled image.
            decoder.setCrop(Rect(0, 0, size.width, size.height))
        }
    }

    fun compressImage(image: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        var quality = 100
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos) // Compression quality: 0 - 100
        // Quality drops by 10 each pass. Integer division means the loop ends once the output is
        // under 401 * 1024 bytes, or at quality 0, the lowest there is.
        while (baos.toByteArray().size / 1024 > 400 && quality > 0) { // Check if the size is larger than 400 kB
            Log.e("COMPRESSOR", "size --> ${baos.toByteArray().size / 1024} == $quality")
            quality -= 10 // The bitmap is to big, reduce Compression quality by 10
            baos.reset() // Clear the internal buffer and compress again
            image.compress(
                Bitmap.CompressFormat.JPEG,
                quality,
                baos
            ) // Compression quality: 0 - 100
        }
        return baos.toByteArray()
    }
}
