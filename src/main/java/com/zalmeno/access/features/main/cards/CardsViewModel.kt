/*
 * Tracks upload progress for the cards screen in networkState and sends card selection and limit
 * alerts to the coordinator. Each upload first requests the quota and sharing limit. The upload
 * steps run only after that request succeeds, and a failure at any step skips the rest and goes to
 * the error handler. The init block also forwards the share service's network state into the same
 * subject, so observers see updates from both sources mixed together. All subscriptions are added
 * to the inherited compositeDisposable.
 */
package com.zalmeno.access.features.main.cards

import android.graphics.Bitmap
import android.util.Log

import com.zalmeno.access.MainApplication
import com.zalmeno.access.coordinators.CoordinatedInitiable
import com.zalmeno.access.coordinators.CoordinatorDelegate
import com.zalmeno.access.fragments.pager.PagerFragment
import com.zalmeno.access.screens.MainScreens
import com.zalmeno.access.utils.getShareService
import com.zalmeno.access.webservice.ApiNetworkState
import com.zalmeno.access.webservice.AppWebservice
import com.zalmeno.access.webservice.ErrorHandler
import com.zalmeno.access.webservice.models.PostMessage
import com.zalmeno.access.webservice.models.SharingLimit
import com.zalmeno.access.webservice.models.ShareExt
import com.zalmeno.access.webservice.request.AppUploadType
import com.zalmeno.access.webservice.request.MindNote
import com.zalmeno.access.webservice.request.UploadRequest

import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject

class CardsViewModel: CoordinatedInitiable() {
    override var coordinateDelegate: CoordinatorDelegate? = null
    /**
     * BehaviorSubject replays the latest state to each new subscriber, so a screen that attaches
     * mid-upload still sees Started.
     */
    val networkState = BehaviorSubject.create<ApiNetworkState>()

    init {
        // If the share service or its networkState is null, nothing is forwarded and only this
        // view model's own uploads emit states.
        MainApplication.appContext.getShareService()?.networkState?.let{ shareNetworkState ->
            shareNetworkState.subscribe {
                networkState.onNext(it)
            }?.addTo(compositeDisposable)
        }

    }

     fun  didSelectCard(postMessage: PostMessage) {
        // A message without an id is ignored and opens no screen.
        postMessage.id?.let {
            coordinateDelegate?.present(MainScreens.DetailScreen(it))
        }
    }


    fun willUploadContent( text: String) {
        // Started is emitted before the quota request, so observers see Started even when that
        // first request fails.
        networkState.onNext(ApiNetworkState.Started)

            AppWebservice.getQuotaAndSharingLimit().flatMap {
                // The request carries only the text: the remaining fields are null, with an empty
                // MindNote and a fresh ShareExt.
                val req = UploadRequest(
                    AppUploadType.ContentNote.text,
                    text,
                    null,
                    null,
                    MindNote(""),
                    null,
                    ShareExt.create()
                )
                AppWebservice.uploadRequest(req)
            }.subscribe({

                networkState.onNext(ApiNetworkState.Finished)
                Log.e("CARDS", "content uploaded")

            },{

                // The raw throwable is converted by ErrorHandler using the application context
                // before it is published.
                val e = ErrorHandler.transformThrowable(it, MainApplication.appContext)
                networkState.onNext(ApiNetworkState.ErrorThrowable(e))
                Log.e("CARDS", "ERROR: ${Log.getStackTraceString(it)}")

            }).addTo(compositeDisposable)

    }

    fun willUploadBitmap( bitmap: Bitmap) {
        networkState.onNext(ApiNetworkState.Started)

            // The chain runs four steps in order: quota check, upload authorization, bitmap upload
            // to the returned url with its token, then saving the image under the id the upload
            // returned.
            AppWebservice.getQuotaAndSharingLimit().flatMap {
                AppWebservice.getUploadAuth()
            }.flatMap {
                AppWebservice.uploadImageBitmap(it.url, it.token, bitmap)
            }.flatMap {
                Log.e("MEDIA", "save link to user")
                AppWebservice.saveImage(it.id, listOf(), "", shareExt = ShareExt.create())
            }.subscribe({

                networkState.onNext(ApiNetworkState.Finished)
                Log.e("CARDS", "upload file - $it")
                // Only the bitmap path emits GoBack on the pager's shared event subject after
                // success. Content uploads leave the pager where it is.
                PagerFragment.eventSubject.onNext(PagerFragment.Events.GoBack)

            },{

                val e = ErrorHandler.transformThrowable(it, MainApplication.appContext)
                networkState.onNext(ApiNetworkState.ErrorThrowable(e))
                Log.e("CARDS", "ERROR: ${Log.getStackTraceString(it)}")

            }).addTo(compositeDisposable)



    }


    fun didReceive( limit: SharingLimit) {
        // The alert's headline and subheadline come from the limit's resources title and subtitle.
        coordinateDelegate?.present(screen = MainScreens.AlertScreen(headline = limit.resources.title, subHeadline = limit.resources.subtitle))
    }


    fun checkForLimit() {
        // The success value is not used. Only failures reach observers, as ApiNetworkState.Error.
        AppWebservice.getQuotaAndSharingLimit().subscribe({
        }, {
            // A throwable that is not an Exception is replaced by a new empty Exception, so its
            // message and stack are not passed on.
            if (it is Exception) {
                networkState.onNext(ApiNetworkState.Error(it))
            } else {
                networkState.onNext(ApiNetworkState.Error(Exception()))
            }
        }).addTo(compositeDisposable)
    }

}
