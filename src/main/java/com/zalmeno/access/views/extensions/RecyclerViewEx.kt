/*
 * A ViewPager that turns away touch input, so users can't swipe between pages.
 */
package com.zalmeno.access.views.extensions

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class RecyclerViewEx(context: Context, attrs: AttributeSet): ViewPager(context, attrs) {
    /**
     * This field is private and never assigned in this class, so both touch handlers always return
     * false.
     */
    private var swipeEnabled: Boolean = false

    /**
     * Returning false leaves the event unconsumed, so it stays available to parent views.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = when (swipeEnabled) {
        true -> super.onTouchEvent(event)
        false -> false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = when (swipeEnabled) {
        true -> super.onInterceptTouchEvent(event)
        false -> false
    }

}
