/*
 * Dialog click listener that ignores every button press.
 */
package com.zalmeno.access.features.main.cards

import android.content.DialogInterface

object NoOpDialogListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface?, which: Int) {
  }
}
