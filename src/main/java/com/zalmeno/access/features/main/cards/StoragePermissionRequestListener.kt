/*
 * Dialog button listener that, for any button, asks the system for the fragment's storage
 * permissions and passes the fragment's request code so the result can be matched.
 */
package com.zalmeno.access.features.main.cards

import android.content.DialogInterface
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

class StoragePermissionRequestListener(
  private val activity: FragmentActivity,
  private val fragment: CardsFragment
) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface?, which: Int) {
    ActivityCompat.requestPermissions(
      activity,
      fragment.PERMISSIONS_STORAGE,
      fragment.REQUEST_EXTERNAL_STORAGE
    )
  }
}
