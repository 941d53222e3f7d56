package com.zalmeno.access.utils

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher that also tells whether the change removed text, as a backspace does.
 */
abstract class TextWatcherExtended : TextWatcher {
    private var lengthBefore = 0

    abstract fun afterTextChanged(s: Editable?, backSpace: Boolean)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        lengthBefore = s?.length ?: 0
    }

    override fun afterTextChanged(s: Editable?) {
        afterTextChanged(s, (s?.length ?: 0) < lengthBefore)
    }
}
