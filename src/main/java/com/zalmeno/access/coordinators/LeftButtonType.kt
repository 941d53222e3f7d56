/*
 * Closed set of left toolbar button kinds, where Back carries its label text.
 */
package com.zalmeno.access.coordinators

sealed class LeftButtonType {
    object Menu : LeftButtonType()
    data class Back(val text: String) : LeftButtonType()
    object None : LeftButtonType()
}
