/*
 * Declares a single back-press hook that implementers answer with a Boolean.
 */
package com.zalmeno.access.utils

interface BackPressActionable {
  fun onBackPressed(): Boolean
}
