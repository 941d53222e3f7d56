/*
 * Uploads a bitmap through chained web service calls and reports progress on networkState: Started
 * first, then Finished or error events. Each step starts only after the previous one emits, so the
 * upload uses the auth URL and token, and the save uses the uploaded item's id. The subscription
 * goes into compositeDisposable, which ties its lifetime to that container. On success the pager
 * is told to go back, and didReceive asks the coordinator delegate to show an alert.
 */
package com.zalmeno.access.features.main.camera

import android.graphics.Bitmap
import android.util.Log
import com.zalmeno.access.MainApplication
import com.zalmeno.access.coordinators.CoordinatedInitiable
import com.zalmeno.access.coordinators.CoordinatorDelegate
import com.zalmeno.access.fragments.pager.PagerFragment
import com.zalmeno.access.screens.MainScreens
import com.zalmeno.access.webservice.ApiNetworkState
import com.zalmeno.access.webservice.AppWebservice
import com.zalmeno.access.webservice.ErrorHandler
import com.zalmeno.access.webservice.models.ShareExt
import com.zalmeno.access.webservice.models.SharingLimit
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.PublishSubject

class MediaViewModel : CoordinatedInitiable() {
    /**
     * A PublishSubject replays nothing, so an observer that subscribes after an event never sees
     * it.
     */
    val networkState = PublishSubject.create<ApiNetworkState>()
    override var coordinateDelegate: CoordinatorDelegate? = null
    fun willUploadBitmap(bitmap: Bitmap) {
        networkState.onNext(ApiNetworkState.Started)
        AppWebservice.getQuotaAndSharingLimit()
            .flatMap {
                AppWebservice.getUploadAuth()
            }
            .flatMap { data ->
                AppWebservice.uploadImageBitmap(data.url, data.token, bitmap)
            }
            .flatMap { data ->
                Log.e("MEDIA", "save link to user")
                AppWebservice.saveImage(data.id, emptyList(), "", false, ShareExt.create())
            }
            .subscribe({
                Log.e("MEDIA", "upload file - $it")
                networkState.onNext(ApiNetworkState.Finished)
                PagerFragment.eventSubject.onNext(PagerFragment.Events.GoBack)
            }, {
                // A non-Exception throwable gets a blank Exception, so Error always carries an
                // Exception; ErrorThrowable follows, so observers get two events per failure.
                if (it is Exception) {
                    networkState.onNext(ApiNetworkState.Error(it))
                } else {
                    networkState.onNext(ApiNetworkState.Error(Exception()))
                }
                networkState.onNext(ApiNetworkState.ErrorThrowable(ErrorHandler.transformThrowable(it, MainApplication.appContext)))
                Log.e("MEDIA", "ERROR: ${Log.getStackTraceString(it)}")
            }).addTo(compositeDisposable)
    }

    fun didReceive(limit: SharingLimit) {
        // Nothing is shown when no delegate is set.
        this.coordinateDelegate?.present(MainScreens.AlertScreen(limit.resources.title, limit.resources.subtitle))
    }
}
