/*
 * Uploads shared items, queued in storage by FileStorageHelper, to the web service one at a time,
 * as a background IntentService that can also be bound. processStack takes the next stored item,
 * or else the first entry of failedSharedItems, and sends it to handleDataUpload for byte payloads
 * or to handleContentUpload for text. Each upload sets isRunning, reports progress on
 * networkState, and on completion calls processStack again, so the queue drains item by item.
 * Failed items stay in failedSharedItems and are retried after a growing delay on the main looper.
 * A missing or unrefreshable token logs the user out and opens the splash screen, and an
 * AppLimitException opens AlertActivity instead of retrying.
 */
package com.zalmeno.access.services

import android.app.IntentService
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.webkit.URLUtil
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zalmeno.access.MainApplication
import com.zalmeno.access.activities.AlertActivity
import com.zalmeno.access.appmodels.AppLimitException
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.utils.AppIconUtils
import com.zalmeno.access.utils.FileStorageHelper
import com.zalmeno.access.utils.FileStorageHelper.FileShareItem
import com.zalmeno.access.webservice.ApiNetworkState
import com.zalmeno.access.webservice.AppWebservice
import com.zalmeno.access.webservice.ErrorHandler
import com.zalmeno.access.webservice.models.ShareExt
import com.zalmeno.access.webservice.models.SharingLimit
import com.zalmeno.access.webservice.request.AppUploadType
import com.zalmeno.access.webservice.request.UploadRequest
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import retrofit2.HttpException

/**
 * The name passed to IntentService names its worker thread; onHandleIntent runs there, while Rx
 * callbacks and delayed retries call back into the same methods from other threads.
 */
class ShareService() : IntentService(ShareService::class.java.simpleName) {
    /**
     * The equals and hashCode overrides compare the bytes with contentEquals and contentHashCode,
     * because a data class would otherwise compare the ByteArray by reference.
     */
    data class DataUpload(val data: ByteArray, val mimeType: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as DataUpload

            if (!data.contentEquals(other.data)) return false
            if (mimeType != other.mimeType) return false

            return true
        }

        override fun hashCode(): Int {
            var result = data.contentHashCode()
            result = 31 * result + mimeType.hashCode()
            return result
        }
    }

    /**
     * processStack checks data before content, so an item with both is uploaded as data, and an
     * item with neither is not uploaded at all.
     */
    data class ShareItem(val content: String?, val data: DataUpload?, val tags: List<String>, val mindNotes: String,
                    val source: String? ,  val shareExt: ShareExt?)

    /**
     * Gives bound clients the service instance, so they can observe networkState or call restart.
     */
    inner class ShareServiceBinder : Binder() {
        val service = this@ShareService
    }

    /**
     * Created in onCreate and returned from every onBind call.
     */
    private var binder: Binder? = null
    /**
     * Guards against starting a second upload while one is in flight; it is written from the
     * worker thread, Rx callbacks and main-looper handlers.
     */
    @Volatile private var isRunning: Boolean = false
    /**
     * The file behind the item most recently started; success and conflict paths delete this file,
     * not the file of the item passed to them.
     */
    private var currentFile: File? = null
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Entries are matched by their file, so the same item is never tracked twice. They are retried
     * only when FileStorageHelper returns no next item.
     */
    private var failedSharedItems = mutableListOf<FileShareItem>()
    /**
     * A BehaviorSubject replays the latest state to each new subscriber, so a client that binds
     * later still sees whether an upload is running.
     */
    val networkState: BehaviorSubject<ApiNetworkState> = BehaviorSubject.create()
    /**
     * Counts delayed retries since the last success; success, conflict and a missing refresh token
     * reset it to 0, which resets the backoff.
     */
    private var retryCount: Int = 0

    override fun onCreate() {
        super.onCreate()
        this.binder = ShareServiceBinder()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return this.binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Returns START_STICKY rather than the value from super, so the system recreates the
        // service if it is killed.
        return START_STICKY
    }

    /**
     * The intent itself is ignored, because the work queue lives in storage and not in intent
     * extras.
     */
    override fun onHandleIntent(shareIntent: Intent?) {
        processStack()
    }

    /**
     * Entry point for bound clients to resume processing, for example after an alert or a new
     * login.
     */
    fun restart() {
        processStack()
    }

    // Synchronized, so the worker thread and the main thread's retries never both pass the
    // isRunning check.
    @Synchronized
    private fun processStack() {
        Log.e("ShareService", "restart processing "+isRunning)
        // An upload is already in flight; its completion calls processStack again, so nothing is
        // lost by returning.
        if (isRunning) return
        Log.e("ShareService", "number of items "+ FileStorageHelper.getNumberOfItems(failedSharedItems))
        val fileShareItem = FileStorageHelper.getNextItem(failedSharedItems)
        if (fileShareItem != null) {
            this.currentFile = fileShareItem.file

            if (fileShareItem.item.data != null) {
                handleDataUpload(fileShareItem)
            } else if (fileShareItem.item.content != null) {
                handleContentUpload(fileShareItem)
            }
        } else {
            Log.e("SHARE SERVICE", "TRY TO UPLOAD FROM FAILED ITEMS ${this.failedSharedItems.size}")
            // nothing new to process, retry the first previously failed item
            this.isRunning = false
            // Only the first failed item is tried. Since a repeated failure does not move it, the
            // items behind it wait until it succeeds or conflicts.
            val failedItem = this.failedSharedItems.firstOrNull()
            if (failedItem != null) {
                this.currentFile = failedItem.file
                if (failedItem.item.data != null) {
                    handleDataUpload(failedItem)
                } else if (failedItem.item.content != null) {
                    handleContentUpload(failedItem)
                }
            } else {
                // Idle is published only when both storage and failedSharedItems are empty.
                networkState.onNext(ApiNetworkState.Idle)
                Log.e("SHARE SERVICE", "NO ITEMS TO UPLOAD")
            }
        }
    }

    /**
     * isRetry is true after one token refresh, so a second invalid-token error goes to
     * errorProcessStack instead of refreshing again.
     */
    internal fun handleContentUpload(fileShareItem: FileShareItem, isRetry: Boolean = false) {
        val item = fileShareItem.item
        if (UserCache.hasToken()) {
            val content = item.content ?: ""
            val mindNotes = item.mindNotes
            // Text that URLUtil accepts as a URL is sent as a WebPage request with the content as
            // the third argument. Any other text is sent as a Note with the content as the second
            // argument, and the unused slot is null.
            val uploadRequest = if (URLUtil.isValidUrl(content)) {
                UploadRequest(AppUploadType.WebPage.text, null, content, item.tags , mindNotes, item.source,  item.shareExt)
            } else {
                UploadRequest(AppUploadType.Note.text, content, null, item.tags, mindNotes, item.source, item.shareExt)
            }
            Log.e("ShareService", "uploading... ${uploadRequest}");

            this@ShareService.isRunning = true
            networkState.onNext(ApiNetworkState.Started)
            // The quota result is not used, but an error from that call skips the upload and
            // reaches the error handler.
            val subscription = AppWebservice.getQuotaAndSharingLimit()
                    .flatMap { quota -> AppWebservice.uploadRequest(uploadRequest) }
                    .subscribe(
                            { message ->
                                Log.e("ShareService", "content uploaded ${message}");
                                networkState.onNext(ApiNetworkState.Finished)
                                reprocessStack(fileShareItem)
                            },
                             { throwable ->
                                val appError = ErrorHandler.transformThrowable(throwable, MainApplication.appContext)
                                networkState.onNext(ApiNetworkState.ErrorThrowable(appError))
                                var isConflict = false
                                 var isInvalidToken = false
                                 // Only HTTP errors are parsed; a missing response is passed on as
                                 // status 0 with an empty content type.
                                 if (throwable is HttpException) {
                                     val httpError = throwable.response()
                                     val jsonError = httpError?.body()?.toString() ?: httpError?.errorBody()?.string()
                                     val err = AppWebservice.handleErrorResponse(httpError?.code() ?: 0, httpError?.headers()?.get("Content-Type") ?: "", jsonError)
                                     isConflict = err is ErrorHandler.APIConflict
                                     isInvalidToken = err is ErrorHandler.InvalidTokenException
                                 }
                                 // The server reports a conflict, so the item is treated like a
                                 // success: its file is deleted and the queue moves on.
                                 if (isConflict) {
                                     reprocessStack(fileShareItem)
                                 } else if(isInvalidToken && !isRetry) {
                                     // Refreshes the token once and retries the same item; if the
                                     // refresh does not succeed, the item is handled as a normal
                                     // failure.
                                     handleExpiredToken { retry ->
                                         if (retry) handleContentUpload(fileShareItem, true) else errorProcessStack(throwable, fileShareItem)
                                     }
                                 } else {
                                     this@ShareService.errorProcessStack(throwable, fileShareItem)
                                 }
            })
            // Held in compositeDisposable together with every other upload and refresh
            // subscription.
            subscription.addTo(compositeDisposable)
        } else {
            Log.e("ShareService", "no token...")
            this@ShareService.isRunning = false
            networkState.onNext(ApiNetworkState.ErrorThrowable(ErrorHandler.NoToken("")))
            // if no token tell main app it needs to be logged in
            this@ShareService.restartAtSplash()
        }
    }

    /**
     * Success path shared with the conflict case: it clears the backoff, drops the item from the
     * failed list and continues with the next item.
     */
    internal fun reprocessStack(fileShareItem: FileShareItem) {
        this@ShareService.currentFile?.delete()
        this@ShareService.retryCount = 0
        this@ShareService.isRunning = false
        //remove the item if it is already in there
        val itemIndex = this.failedSharedItems.indexOfFirst { it.file == fileShareItem.file }
        if (itemIndex >= 0) {
            this.failedSharedItems.removeAt(itemIndex)
        }
        processStack()
    }

    /**
     * Keeps the item for a later retry. For an AppLimitException no retry is scheduled, so
     * processing stays stopped until processStack runs again through restart or a new intent.
     */
    internal fun errorProcessStack(throwable: Throwable, fileShareItem: FileShareItem) {
        this@ShareService.isRunning = false

        //keep the item for a later retry if it is not tracked yet
        val itemIndex = this.failedSharedItems.indexOfFirst { it.file == fileShareItem.file }
        if (itemIndex == -1) this.failedSharedItems.add(fileShareItem)

        if (throwable is AppLimitException) {
            showAlertActivity(throwable.sharingLimit)
        } else {
            this@ShareService.isRunning = false
            this@ShareService.delayedProcessStack()
        }
        Log.e("ShareService", "ERROR: ${Log.getStackTraceString(throwable)}")
    }

    /**
     * Chains four calls: the quota check, upload authorization (URL and token), the byte upload,
     * and saveImage with the id returned by the upload. The MIME type defaults to image/jpg and
     * the share extension to ShareExt.create() when they are missing.
     */
    private fun handleDataUpload(fileShareItem: FileShareItem) {
        val item = fileShareItem.item
        if (UserCache.hasToken()) {
            this@ShareService.isRunning = true
            networkState.onNext(ApiNetworkState.Started)
            val obs = AppWebservice.getQuotaAndSharingLimit()
                .flatMap { quota -> AppWebservice.getUploadAuth() }
                .flatMap { authResponse -> AppWebservice.uploadData(
                        authResponse.url, authResponse.token,
                        item.data?.mimeType ?: "image/jpg", item.data?.data ?: ByteArray(1)
                    )
                }.flatMap { uploadData ->
                    Log.e("ShareService", "save link to user")
                    AppWebservice.saveImage(uploadData.id, item.tags, item.mindNotes, shareExt = item.shareExt
                            ?: ShareExt.create())
                }
            val subscription = obs.subscribe( { message ->
                Log.e("ShareService", "file uploaded- $message")
                networkState.onNext(ApiNetworkState.Finished)
                currentFile?.delete()
                this@ShareService.retryCount = 0
                this@ShareService.isRunning = false
                //remove the failed item
                val itemIndex = this.failedSharedItems.indexOfFirst { it.file == fileShareItem.file }
                if (itemIndex >= 0) {
                    this.failedSharedItems.removeAt(itemIndex)
                }
                processStack()
            },  { throwable ->
                val appError = ErrorHandler.transformThrowable(throwable, MainApplication.appContext)
                networkState.onNext(ApiNetworkState.ErrorThrowable(appError))
                // Same cleanup as reprocessStack: the conflicting item counts as done.
                if (throwable is ErrorHandler.APIConflict) {
                    currentFile?.delete()
                    this@ShareService.retryCount = 0
                    this@ShareService.isRunning = false
                    //remove the failed item
                    val itemIndex = this.failedSharedItems.indexOfFirst { it.file == fileShareItem.file }
                    if (itemIndex >= 0) {
                        this.failedSharedItems.removeAt(itemIndex)
                    }
                    processStack()
                } else {
                    //keep the item for a later retry if it is not tracked yet
                    val itemIndex = this.failedSharedItems.indexOfFirst { it.file == fileShareItem.file }
                    if (itemIndex == -1) this.failedSharedItems.add(fileShareItem)
                    this@ShareService.isRunning = false
                    // Each failure that is not a conflict is recorded and shown as a toast; an
                    // error while showing the toast is only recorded.
                    FirebaseCrashlytics.getInstance().recordException(throwable)
                    try {
                        Toast.makeText(MainApplication.appContext, "Unable to process item.", Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                    if (throwable is AppLimitException) {
                        showAlertActivity(throwable.sharingLimit)
                    } else if (throwable is ErrorHandler.InvalidTokenException) {
                        // Unlike the content path, an invalid token here logs out at once without
                        // trying a refresh.
                        this@ShareService.restartAtSplash()
                    } else {
                        this@ShareService.delayedProcessStack()
                    }
                    Log.e("ShareService", "ERROR: ${Log.getStackTraceString(throwable)}")
                }
            })
            subscription.addTo(compositeDisposable)
        } else {
            Log.e("ShareService", "no token...")
            this@ShareService.isRunning = false
            networkState.onNext(ApiNetworkState.ErrorThrowable(ErrorHandler.NoToken("")))
            // if no token tell main app it needs to be logged in
            this@ShareService.restartAtSplash()
        }
    }

    /**
     * Uses the service's base context when present, else the application context.
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from outside an activity.
     */
    private fun showAlertActivity(limit: SharingLimit) {
        try {
            var intent: Intent
            if (this@ShareService.baseContext != null) {
                intent = Intent(this@ShareService.baseContext, AlertActivity::class.java)
            } else {
                intent = Intent(MainApplication.appContext, AlertActivity::class.java)
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("headline", limit.resources.title)
            intent.putExtra("subheadline", limit.resources.subtitle)
            this.application.startActivity(intent)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun delayedProcessStack() {
        // quadratic backoff in seconds, capped at five minutes
        val delay = if (this.retryCount >= 10) 300000L else Math.min(300000L, Math.pow((this.retryCount).toDouble(), 2.0).toLong() * 1000)
        this.retryCount++
        Log.e("ShareService", "delayedProcessStack")
        Log.e("ShareService", "delayedProcessStack ${delay}")
        // The retry runs on the main thread and clears isRunning first, so a flag left set by an
        // earlier path cannot block it.
        Handler(Looper.getMainLooper()).postDelayed({
            Log.e("ShareService", "restart processing")
            this@ShareService.isRunning = false
            processStack()
        }, delay)
    }

    /**
     * Reports through completion whether the caller should retry with a fresh token. Without a
     * refresh token the user is logged out at once.
     */
    internal fun handleExpiredToken(completion: (retry: Boolean) -> Unit) {
        if (UserCache.token?.refreshToken == null) {
            completion(false)
            this.retryCount = 0
            this@ShareService.isRunning = false
            this.restartAtSplash()
            return
        }
        val subscription = AppWebservice.refreshToken()
                           .subscribe({
                            completion(true)
                        }, { e ->
                            val throwable = ErrorHandler.transformThrowable(e, MainApplication.appContext)
                            // An invalid or forbidden refresh logs the user out. Any other error
                            // reports false after 5 s, which for content uploads leads into
                            // errorProcessStack and its backoff.
                            if (throwable is ErrorHandler.InvalidTokenException || throwable is ErrorHandler.Forbidden) {
                                completion(false)
                                this@ShareService.restartAtSplash()
                            }
                            else {
                                Handler(Looper.getMainLooper()).postDelayed({
                                    Log.e("ShareService", "restart processing... ${Log.getStackTraceString(e)}")
                                    completion(false)
                                }, 5000L)
                            }
                        })
        subscription.addTo(compositeDisposable)
    }

    /**
     * Clears the cached user before opening the splash activity, so the app asks for a login; a
     * failed start is only recorded.
     */
    internal fun restartAtSplash() {
        UserCache.logOut()
        try {
            if (this@ShareService.baseContext != null) {
                AppIconUtils.startActiveSplashActivity(this@ShareService.baseContext)
            }
            else {
                AppIconUtils.startActiveSplashActivity(MainApplication.appContext)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
