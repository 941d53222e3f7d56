/*
 * Handles the result of an activity that returns an image Uri. On RESULT_OK with a Uri, it decodes
 * the image to a bitmap and passes it to the fragment's CardsViewModel for upload. Below Android P
 * it uses MediaStore's getBitmap, and on P and later it uses ImageDecoder. A missing Uri, or an
 * exception on the ImageDecoder path, shows a long toast posted to the main looper. Results other
 * than RESULT_OK do nothing.
 */
package com.zalmeno.access.features.main.cards

import android.app.Activity
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class ProfileImageResultCallback(
  private val fragment: CardsFragment
) : ActivityResultCallback<ActivityResult> {
  override fun onActivityResult(result: ActivityResult) {
    if (result.resultCode == Activity.RESULT_OK) {
      val selectedImage: Uri? = result.data?.data
      selectedImage?.let { uri ->
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
          fragment.activity?.let { act ->
            val bitmap = MediaStore.Images.Media.getBitmap(
              act.contentResolver,
              uri
            )
            (fragment.viewModel as CardsViewModel).willUploadBitmap(bitmap)
          }
        } else {
          // Only this branch catches decode failures; an exception from getBitmap on older
          // versions propagates to the caller.
          try {
            fragment.activity?.let { act ->
              val source = ImageDecoder.createSource(act.contentResolver, uri)
              val bitmap = ImageDecoder.decodeBitmap(source)
              (fragment.viewModel as CardsViewModel).willUploadBitmap(bitmap)
            }
          } catch (e: Exception) {
            Handler(Looper.getMainLooper()).post {
              Toast.makeText(
                fragment.requireContext(),
                "Unable to save image.",
                Toast.LENGTH_LONG
              ).show()
            }
          }
        }
      }
        ?: run {
          Handler(Looper.getMainLooper()).post {
            Toast.makeText(
              fragment.requireContext(),
              "Unable to save image.",
              Toast.LENGTH_LONG
            ).show()
          }
        }
    }
  }
}
