package com.zalmeno.access.features.main.cards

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
    val resultCode = result.resultCode
    val data = result.data
    if (resultCode == -1) {
      val selectedImage: Uri? = data?.data
      selectedImage?.let { uri ->
        if (Build.VERSION.SDK_INT < 28) {
          this@ProfileImageResultCallback.fragment.activity?.let { act ->
            val bitmap = MediaStore.Images.Media.getBitmap(
              act.contentResolver,
              uri
            )
            (this@ProfileImageResultCallback.fragment.viewModel as CardsViewModel).willUploadBitmap(bitmap)
          }
        } else {
          try {
            this@ProfileImageResultCallback.fragment.activity?.let { act ->
              val source = ImageDecoder.createSource(act.contentResolver, uri)
              val bitmap = ImageDecoder.decodeBitmap(source)
              (this@ProfileImageResultCallback.fragment.viewModel as CardsViewModel).willUploadBitmap(bitmap)
            }
          } catch (e: Exception) {
            Handler(Looper.getMainLooper()).post {
              Toast.makeText(
                this@ProfileImageResultCallback.fragment.requireContext(),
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
              this@ProfileImageResultCallback.fragment.requireContext(),
              "Unable to save image.",
              Toast.LENGTH_LONG
            ).show()
          }
        }
    }
  }
}
