/*
 * Logs a fixed message for each Uri and ignores the Uri.
 */
package com.zalmeno.access.features.main.cards

import android.net.Uri
import android.util.Log

object ExternalLinkLogger : (Uri) -> Unit {
  override fun invoke(uri: Uri) {
    Log.e("CARDS", "willOpenExternalLink")
  }
}
