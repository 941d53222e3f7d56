/*
 * Measures the soft keyboard by placing an invisible popup over parentView: it is zero pixels wide
 * and full height, and the input method resizes it. On each global layout of the popup, its
 * visible frame is compared with the display height. The status bar height is subtracted, and
 * small remainders count as a closed keyboard. The result goes to the optional listener. Showing
 * the popup is posted to parentView, so it runs from the view's message queue rather than inside
 * the constructor.
 */
package com.zalmeno.access.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow

class KeyboardHeightProvider(
    context: Context,
    windowManager: WindowManager,
    parentView: View,
    listener: KeyboardHeightListener?
) : PopupWindow(context) {

    /**
     * Invoked on every global layout pass, so the same values can be reported more than once.
     */
    interface KeyboardHeightListener {
        fun onKeyboardHeightChanged(keyboardHeight: Int, keyboardOpen: Boolean, isLandscape: Boolean)
    }

    init {
        val mainLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            // With ADJUST_RESIZE the popup window shrinks when the keyboard shows, which triggers
            // this callback.
            viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Get the display metrics
                    val displayMetrics = DisplayMetrics().also {
                        @Suppress("DEPRECATION")
                        windowManager.defaultDisplay.getMetrics(it)
                    }

                    // Get the visible display frame rectangle
                    val visibleFrame = Rect()
                    // Example: display height 2000, visible frame 0 to 1200 and status bar 60 give
                    // 2000 - 1200 - 60 = 740 px of keyboard.
                    getWindowVisibleDisplayFrame(visibleFrame)

                    // Calculate the keyboard height
                    var keyboardHeight = displayMetrics.heightPixels - (visibleFrame.bottom - visibleFrame.top)

                    // Check for the status bar height
                    val resourceId =
                        context.resources.getIdentifier("status_bar_height", "dimen", "android")
                    // If the status bar dimension is not found, the keyboard height keeps that
                    // bar's height included.
                    if (resourceId > 0) {
                        keyboardHeight -= context.resources.getDimensionPixelSize(resourceId)
                    }

                    // Remainders under 100 px are set to 0, so they are reported as a closed
                    // keyboard.
                    if (keyboardHeight < 100) {
                        keyboardHeight = 0
                    }

                    // Orientation comes from the display metrics, not from the configuration.
                    val isLandscape = displayMetrics.widthPixels > displayMetrics.heightPixels
                    val isKeyboardOpen = keyboardHeight > 0

                    // Call the listener with the updated information
                    listener?.onKeyboardHeightChanged(keyboardHeight, isKeyboardOpen, isLandscape)
                }
            })
        }

        // Set the main layout as the content view
        contentView = mainLayout

        // Set the soft input mode and input method mode
        softInputMode =
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        // The popup must accept the input method for its window to be resized by the keyboard.
        inputMethodMode = INPUT_METHOD_NEEDED

        // Set the width, height, and background color of the PopupWindow
        width = 0
        // Zero width keeps the popup from covering content, while full height lets its visible
        // frame follow the keyboard edge.
        height = WindowManager.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Show the PopupWindow
        parentView.post(object : Runnable {
            override fun run() {
                showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0)
            }
        })
    }
}
