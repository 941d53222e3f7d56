/*
 * Takes the content of a share intent and saves it locally after a delay that leaves time to add
 * tags or mind notes, then starts the share service. A bundle given to the constructor or to
 * handleContent is stored and sent 4 seconds later, unless a tags or mind-notes panel is open.
 * Closing a panel sends the stored bundle itself. hasSentData lets only the first send do any
 * work. Text, images and PDFs are saved through FileStorageHelper with the current tags and mind
 * notes, and networkEvent publishes Started, then Finished or Error.
 */
package com.zalmeno.access.features.share

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.webkit.URLUtil
import android.widget.Toast
import com.zalmeno.access.MainApplication
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.coordinators.CoordinatedInitiable
import com.zalmeno.access.coordinators.CoordinatorDelegate
import com.zalmeno.access.utils.FileStorageHelper
import com.zalmeno.access.utils.removeQuotes
import com.zalmeno.access.utils.removeURL
import com.zalmeno.access.utils.stringDifference
import com.zalmeno.access.utils.startShareService
import com.zalmeno.access.webservice.ApiNetworkState
import com.zalmeno.access.webservice.models.ContentShare
import com.zalmeno.access.webservice.models.ShareExt
import com.zalmeno.access.webservice.request.UploadRequest
import io.reactivex.subjects.BehaviorSubject

/**
 * init calls UserCache.initializeUser before handleContent, which depends on UserCache.hasToken.
 */
class ShareViewModel(private val bundle: Bundle?) : CoordinatedInitiable() {


    override var coordinateDelegate: CoordinatorDelegate? = null
    /**
     * As a BehaviorSubject, it replays the latest state to an observer that subscribes after a
     * send has begun.
     */
    val networkEvent: BehaviorSubject<ApiNetworkState> =
        BehaviorSubject.create()

    private var isPanelOpen: Boolean = false
    /**
     * The last bundle from handleContent, sent again when a panel closes.
     */
    private var bundleToSave: Bundle? = null
    /**
     * Set on the first send and never reset, so later timers or panel closes return at once.
     */
    private var hasSentData = false
    /**
     * tagList and mindNotesContent are read when the save happens, so values saved before the send
     * are included; they stay empty if none were saved.
     */
    private var tagList: List<String> = listOf()
    private var mindNotesContent: String = ""

    init {
        UserCache.initializeUser()
        bundle?.let {
            handleContent(it)
        }
    }

    fun handleContent(contentBundle: Bundle?) {
        // Without a token nothing is stored or scheduled, so a later panel close sends a null
        // bundle, which emits only Started.
        if (UserCache.hasToken()) {

            bundleToSave = contentBundle
            // Handler() binds to the calling thread's Looper, so this must be called on a thread
            // that has one. Example: a share at t=0 is sent at t=4s, unless a panel is open at
            // that moment.
            Handler().postDelayed({
                if (!isPanelOpen) {
                    sendBundleData(contentBundle)
                }
            }, 4000)
        }
    }

    fun willOpenTags() {
        isPanelOpen = true
    }

    fun willCloseTags() {
        isPanelOpen = false
        // Sends immediately, without the 3-second wait that closing mind notes uses.
        sendBundleData(bundleToSave)
    }

    fun willOpenMindNotes() {
        // Mind notes share the isPanelOpen flag with tags, so either panel being open holds back
        // a delayed send.
        isPanelOpen = true
    }

    fun willCloseMindNotes() {
        isPanelOpen = false
        // If a panel is reopened within these 3 seconds, the send is held back until that panel
        // closes.
        Handler().postDelayed({
            if (!isPanelOpen) {
                sendBundleData(bundleToSave)
            }
        }, 3000)
    }

    fun didSaveTags(newTags: List<String>) {
        // Tags are stored before the panel closes, so the immediate send includes them.
        this.tagList = newTags
        willCloseTags()
    }

    fun didSaveMindNotes(mindNotes: String) {
        this.mindNotesContent = mindNotes
        willCloseMindNotes()
    }

    private fun sendBundleData(dataBundle: Bundle?) {
        Log.e("SHARE", "sending data --> " + hasSentData)
        if (hasSentData) {
            return
        }
        // Set before any work, so a failed save below cannot be retried by a later call.
        hasSentData = true
        networkEvent.onNext(ApiNetworkState.Started)
        // With a null bundle, processing stops after Started, and no Finished or Error follows.
        dataBundle?.apply {
            for (key: String in this.keySet()) {
                Log.d("BUNDLE KEYBUNDLE KEY", "$key = \"${this[key]}\"")
            }
            val mimeType = getString("shareType")
            Log.e("SHARE", "type ==> " + mimeType)
            // A missing shareType falls through to the unsupported branch.
            if (mimeType != null && mimeType.startsWith("text/")) {
                val origText = getString(Intent.EXTRA_TEXT) ?: ""
                // Text that is a single valid URL is kept as is. Otherwise URLs and quotes are
                // stripped, and the stripped part is passed along as the source. isValidUrl only
                // checks the scheme prefix, so text with words after the link is not one URL.
                val cleanedText = if (URLUtil.isValidUrl(origText) && !origText.trim().contains(Regex("\\s"))) {
                    origText
                } else {
                    removeQuotes(removeURL(origText))
                }

                // The removed part is passed to uploadText as the source of the shared text.
                val removedText = stringDifference(cleanedText, origText)
                Log.e("SHARE", "ORIG: " + origText + " CLEANED: " + cleanedText + " ----> REMOVED " + removedText)


                uploadText(cleanedText, removedText)
            } else if (mimeType != null && mimeType.startsWith("image/")) {
                (getParcelable(Intent.EXTRA_STREAM) as Uri?)?.let { imageUri ->
                    var bitmap: Bitmap?
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        // ImageDecoder exists only from API 28. Both paths turn decode failures
                        // into a null bitmap.
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(
                                MainApplication.appContext.contentResolver,
                                imageUri
                            )
                        } catch (e: Exception) {
                            bitmap = null
                        }
                    } else {
                        try {
                            val source = ImageDecoder.createSource(
                                MainApplication.appContext.contentResolver,
                                imageUri
                            )
                            bitmap = ImageDecoder.decodeBitmap(source)
                        } catch (e: Exception) {
                            bitmap = null
                        }
                    }

                    // A failed decode shows a toast and emits Error instead of saving.
                    if (bitmap != null) {
                        upload(bitmap)
                    } else {
                        Toast.makeText(
                            MainApplication.appContext,
                            "Unable to save image",
                            Toast.LENGTH_LONG
                        ).show()
                        networkEvent.onNext(ApiNetworkState.Error(Exception("Unable to save image")))
                    }

                }
            } else if (mimeType != null && mimeType.contains("pdf", ignoreCase = true)) {
                (getParcelable(Intent.EXTRA_STREAM) as Uri?)?.let { pdfUri ->
                    uploadContent(pdfUri)

                }
            } else {
                // Handles any type that is not text/ or image/ and does not contain "pdf" in any
                // letter case.
                Log.e("SHARE", "Unsupported type ${mimeType ?: ""}")
                Toast.makeText(
                    MainApplication.appContext,
                    "File is unsupported",
                    Toast.LENGTH_LONG
                ).show()
                networkEvent.onNext(ApiNetworkState.Error(Exception("File is unsupported")))
            }
        }
    }

    /**
     * The PDF is saved by URI. A false return or an exception becomes an Error event, and the
     * share service is started only after a successful save.
     */
    private fun uploadContent(uri: Uri) {
        try {
            if (FileStorageHelper.saveURI(uri, tagList, mindNotesContent)) {
                MainApplication.appContext.startShareService()
                networkEvent.onNext(ApiNetworkState.Finished)
            } else {
                networkEvent.onNext(ApiNetworkState.Error(Exception("Unable to save pdf")))
            }
        } catch (e: Exception) {
            networkEvent.onNext(ApiNetworkState.Error(e))
        }

    }

    /**
     * Follows the same save, start-service and Finished-or-Error pattern as uploadContent, but
     * writes the decoded bitmap to internal storage.
     */
    private fun upload(bitmap: Bitmap) {
        try {
            if (FileStorageHelper.saveToInternalStorage(bitmap, tagList, mindNotesContent)) {
                MainApplication.appContext.startShareService()
                networkEvent.onNext(ApiNetworkState.Finished)
            } else {
                networkEvent.onNext(ApiNetworkState.Error(Exception("Unable to save image")))
            }
        } catch (e: Exception) {
            networkEvent.onNext(ApiNetworkState.Error(e))
        }

    }

    /**
     * Bundles the text, tags, notes, removed source and ShareExt.create() into a ContentShare
     * before saving it.
     */
    private fun uploadText(text: String, source: String) {
        try {
            if (FileStorageHelper.saveContent(
                    ContentShare(
                        text,
                        tagList,
                        mindNotesContent,
                        source,
                        share = ShareExt.create()
                    )
                )
            ) {
                MainApplication.appContext.startShareService()
                networkEvent.onNext(ApiNetworkState.Finished)
            } else {
                networkEvent.onNext(ApiNetworkState.Error(Exception("Unable to save image")))
            }
        } catch (e: Exception) {
            networkEvent.onNext(ApiNetworkState.Error(e))
        }

    }

    private fun uploadTextContent(request: UploadRequest) {
    }
}
