/*
 * Click listener that hides the keyboard when the fragment has an activity, then collapses the
 * bottom sheet 300 ms later.
 */
package com.zalmeno.access.features.main.cards

import android.os.Handler
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

class HideKeyboardAndCollapseListener(
  private val fragment: CardsFragment,
  private val bottomSheetBehavior: BottomSheetBehavior<*>
) : View.OnClickListener {
  override fun onClick(v: View?) {
    val act = fragment.activity
    if (act != null) {
      fragment.hideKeyboard(act)
    }
    // The collapse still runs even if the fragment has detached by then.
    Handler().postDelayed({
      bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }, 300)
  }
}
