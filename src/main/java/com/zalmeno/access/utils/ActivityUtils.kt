package com.zalmeno.access.utils

/**
 * Holds no members; the activity helpers are top-level extension functions.
 */
class ActivityUtils {
}
