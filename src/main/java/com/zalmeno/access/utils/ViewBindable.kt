package com.zalmeno.access.utils

import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

/**
 * A binding inflated into viewGroup that shows one item at a time.
 */
interface ViewBindable<B : ViewBinding, I> {
    val viewGroup: ViewGroup
    val viewBinder: B

    fun bind(item: I)
}
