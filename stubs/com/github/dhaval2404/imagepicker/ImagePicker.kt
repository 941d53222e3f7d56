// Stand-in for the image-picker library (com.github.dhaval2404:imagepicker), which no reachable
// registry serves: the members MediaFragment and CardsFragment call, building the platform's own
// intent for picking an image of the given types. The picked image's Uri comes back as the result
// intent's data.
package com.github.dhaval2404.imagepicker

import android.content.Intent
import android.provider.MediaStore
import androidx.fragment.app.Fragment

class ImagePicker {
    companion object {
        fun with(fragment: Fragment): Builder = Builder(fragment)
    }

    class Builder(private val fragment: Fragment) {
        private var mimeTypes: Array<String> = emptyArray()
        private var galleryOnly = false

        fun galleryMimeTypes(mimeTypes: Array<String>): Builder {
            this.mimeTypes = mimeTypes
            return this
        }

        fun galleryOnly(): Builder {
            galleryOnly = true
            return this
        }

        /**
         * Gallery only gives the document picker for the types; otherwise a chooser that also offers
         * the camera when the device has a camera app.
         */
        fun createIntent(onResult: (Intent) -> Unit) {
            val pick = Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeTypes.singleOrNull() ?: "image/*")
            if (mimeTypes.isNotEmpty()) pick.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            if (galleryOnly) {
                onResult(pick)
                return
            }
            val chooser = Intent.createChooser(pick, null)
            val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (camera.resolveActivity(fragment.requireContext().packageManager) != null) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
            }
            onResult(chooser)
        }
    }
}
