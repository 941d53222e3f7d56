/*
 * A ViewPager that ignores swipes until swipeEnabled is set to true; code can still change pages.
 */
package com.zalmeno.access.views.extensions

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class LockedViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    var swipeEnabled = false

    /**
     * While swipeEnabled is false, both handlers return false without calling super, so touches
     * are neither consumed nor intercepted and drags never move pages.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = when(swipeEnabled) {
        true ->  super.onTouchEvent(event)
        false ->  false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = when(swipeEnabled) {
        true -> super.onInterceptTouchEvent(event)
        false -> false
    }
}
