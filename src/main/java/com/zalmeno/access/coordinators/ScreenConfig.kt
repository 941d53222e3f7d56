/*
 * Per-screen toolbar settings whose defaults give no title, a visible action bar, a menu button on
 * the left, a notification button on the right and an opaque white tab color.
 */
package com.zalmeno.access.coordinators

import androidx.annotation.ColorInt
import androidx.annotation.StringRes

data class ScreenConfig(
    @StringRes var title: Int? = null,
    var isActionBarHidden: Boolean = false,
    var leftButtonType: LeftButtonType = LeftButtonType.Menu,
    var isUtility: Boolean = false,
    @ColorInt var tabColor: Int = 0xFFFFFFFF.toInt(),
    var rightButtonType: RightButtonType = RightButtonType.Notification
)
