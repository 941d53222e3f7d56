/*
 * Turns messages posted from the onboarding web page into navigation: onReceivePost maps each
 * message type through AppJSType and, only for DismissOnboardView, asks the coordinate delegate to
 * move to the pager screen.
 */
package com.zalmeno.access.features.initial

import android.util.Log
import com.zalmeno.access.appmodels.AppJSType
import com.zalmeno.access.coordinators.CoordinatedInitiable
import com.zalmeno.access.coordinators.CoordinatorDelegate
import com.zalmeno.access.screens.MainScreens
import com.zalmeno.access.webservice.models.PostMessage

class OnboardingViewModel(val path: String) : CoordinatedInitiable() {

    override var coordinateDelegate: CoordinatorDelegate? = null

    fun onReceivePost(post: PostMessage) {
        Log.e("ONBOARD", "type == $coordinateDelegate")
        when (AppJSType.getAppJSType(post.type)) {
            AppJSType.DismissOnboardView -> {
                // With no delegate set, the dismiss message is silently dropped.
                coordinateDelegate?.apply {
                    coordinate(MainScreens.PagerScreen(), true)
                }
            }
            else -> {}
        }
    }

}
