/*
 * Lets a screen receive back presses and hand a Boolean result back to its caller.
 */
package com.zalmeno.access.coordinators

interface OnBackListener {
    fun onBackPressed(): Boolean
}
