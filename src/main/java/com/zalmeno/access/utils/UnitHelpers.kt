/*
 * Converts dp to pixels using the context's display density; for example, 16dp at density 2.0
 * gives 32px.
 */
package com.zalmeno.access.utils

import android.content.Context
import android.util.TypedValue

object UnitHelpers {
    fun dpToPx(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}
