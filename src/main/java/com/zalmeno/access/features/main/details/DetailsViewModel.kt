/*
 * Acts on messages posted from the card's web page. A close message dismisses the screen through
 * the coordinator, a clipboard message copies the text, and a browser message opens the URL. Any
 * other message type is ignored.
 */
package com.zalmeno.access.features.main.details

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import com.zalmeno.access.MainApplication
import com.zalmeno.access.appmodels.AppJSType
import com.zalmeno.access.coordinators.CoordinatedInitiable
import com.zalmeno.access.coordinators.CoordinatorDelegate
import com.zalmeno.access.utils.openURL
import com.zalmeno.access.webservice.models.PostMessage

class DetailsViewModel(val detailId: String): CoordinatedInitiable() {
    override var coordinateDelegate: CoordinatorDelegate? = null

    fun onReceivePostMessage(postMessage: PostMessage, activity: Activity) {
        // The type is resolved again in each branch, and the first matching branch wins.
        if (AppJSType.getAppJSType(postMessage.type) == AppJSType.CloseCard) {
            coordinateDelegate?.dismiss()
        }else if(AppJSType.getAppJSType(postMessage.type) == AppJSType.WriteToClipBoard) {
            val clipboard = MainApplication.appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // A null text copies an empty string, and the clip's label is empty.
            val clip = ClipData.newPlainText("", postMessage.text?: "")
            clipboard.setPrimaryClip(clip)
        }else if(AppJSType.getAppJSType(postMessage.type) == AppJSType.OpenBrowser) {
            // A null url is passed on as an empty string.
            activity.openURL(postMessage.url?: "")
        }

    }

}
