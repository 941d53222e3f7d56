package com.zalmeno.access.utils

import android.app.Activity
import android.view.View

/**
 * Lets a screen open and close the soft keyboard for its activity.
 */
interface KeyboardHidable {
    fun hideKeyboard(activity: Activity) {
        activity.hideKeyboard()
    }

    fun showKeyboard(activity: Activity, view: View) {
        activity.showKeyboard(view)
    }
}
