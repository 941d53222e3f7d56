/*
 * Click listener that expands a bottom sheet only when it is collapsed; in any other state a click
 * does nothing.
 */
package com.zalmeno.access.features.main.cards

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

class ExpandSheetOnClickListener(
  private val bottomSheetBehavior: BottomSheetBehavior<*>
) : View.OnClickListener {
  override fun onClick(v: View?) {
    if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
      bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
  }
}
