/*
 * Shows a Compose preview sheet for content shared into the app and passes it the intent's
 * objectType extra; a new import reported by PreviewView is handled and then the sheet closes.
 */
package com.zalmeno.access.activities.share

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class NewShareSheetActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    // Show the sheet without the window's open/close animations
    window.setWindowAnimations(0)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    setContent {
      PreviewView(
        context = this,
        objectType = intent.extras?.getString("objectType"),
        onNewImport = {
          handleNewImport(this@NewShareSheetActivity)

          finish()
        },
      )
    }
  }
}
