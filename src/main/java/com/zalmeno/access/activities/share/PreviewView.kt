package com.zalmeno.access.activities.share

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.zalmeno.access.features.share.ShareFragment
import com.zalmeno.access.features.share.ShareViewModel

/**
 * The shared item's type, and a button that imports it.
 */
@Composable
fun PreviewView(context: Context, objectType: String?, onNewImport: () -> Unit) {
  Column {
    Text(objectType ?: "")
    Button(onClick = onNewImport) { Text("Import") }
  }
}

/**
 * Hands the activity's shared item to the share pipeline and sends it at once.
 */
fun handleNewImport(activity: ComponentActivity) {
  val extras = activity.intent.extras ?: Bundle()
  extras.putString(ShareFragment.shareType, activity.intent.type)
  ShareViewModel(extras).didSaveTags(listOf())
}
