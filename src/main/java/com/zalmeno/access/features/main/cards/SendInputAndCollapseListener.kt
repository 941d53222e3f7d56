/*
 * Click listener that sends the text from the bottom container's edtInput to
 * CardsViewModel.willUploadContent. It then clears the field, shows the placeholder again and
 * hides the keyboard. The bottom sheet collapses after 300 ms.
 */
package com.zalmeno.access.features.main.cards

import android.os.Handler
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zalmeno.access.R
import com.zalmeno.access.views.extensions.EditTextEx
import com.zalmeno.access.views.extensions.TextViewEx

class SendInputAndCollapseListener(
  private val fragment: CardsFragment,
  private val bottomSheetBehavior: BottomSheetBehavior<*>
) : View.OnClickListener {
  override fun onClick(v: View?) {
    val vm = fragment.viewModel as CardsViewModel
    val text = fragment.requireView().findViewById<View>(R.id.containerBottom)
      .findViewById<EditTextEx>(R.id.edtInput).text?.toString() ?: ""
    // The text must be sent before setText("") below, which would otherwise discard the input.
    vm.willUploadContent(text)
    fragment.requireView().findViewById<View>(R.id.containerBottom)
      .findViewById<EditTextEx>(R.id.edtInput)
      .setText("")
    fragment.requireView().findViewById<View>(R.id.containerBottom)
      .findViewById<TextViewEx>(R.id.txtPlaceholder).visibility = View.VISIBLE
    val act = fragment.activity
    if (act != null) {
      fragment.hideKeyboard(act)
    }
    Handler().postDelayed({
      bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }, 300)
  }
}
