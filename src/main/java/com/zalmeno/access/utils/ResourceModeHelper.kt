/*
 * Chooses the light or dark raw resource for each share intro type from the context's night mode.
 */
package com.zalmeno.access.utils

import android.content.Context
import com.zalmeno.access.R

class ResourceModeHelper {
    enum class ResourceType {
        ShareIntro, ShareIntroLoop
    }

    companion object {
        /**
         * Each ResourceType maps to a raw resource id, taking the dark variant whenever
         * context.isNightMode is true.
         */
        fun getResource(type: ResourceType, context: Context): Int {
            // The when is exhaustive over ResourceType, so any new constant needs its own branch
            // here before the code compiles.
            return when(type) {
                ResourceType.ShareIntro -> {
                    if (context.isNightMode) {
                        R.raw.share_intro_2_dark
                    } else {
                        R.raw.share_intro_2
                    }
                }
                ResourceType.ShareIntroLoop -> {
                    if (context.isNightMode) {
                        R.raw.share_loop_dark
                    } else {
                        R.raw.share_loop
                    }
                }
            }
        }
    }
}
