/*
 * Closed set of right toolbar button kinds, which is either none or a notification button.
 */
package com.zalmeno.access.coordinators

sealed class RightButtonType {
    object None : RightButtonType()
    object Notification : RightButtonType()
}
