package com.zalmeno.access.workers

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.URLUtil
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.ParsedContent
import repository.MyMindApiRepository
import repository.QueueRepository
import repository.UploadError

@HiltWorker
class UploadTextWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val zalmeNoApiRepository: MyMindApiRepository,
    private val queueRepository: QueueRepository,
    private val contentResolver: ContentResolver
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val uri = inputData.getString("uri") ?: return Result.failure()
        val objectId = inputData.getString("object_id") ?: return Result.failure()
        return try {
            queueRepository.markUploading(uri)
            val rawText = withContext(Dispatchers.IO) {
                readText(uri)
            } ?: run {
                queueRepository.finish(uri, null)
                return Result.success()
            }
            val cleanText = stripQuotes(rawText)
            val parsed = when {
                // Text that is itself a valid URL is sent as url alone, with no text. isValidUrl
                // only checks the scheme prefix, so text with words after the link is not one URL.
                URLUtil.isValidUrl(cleanText) && !cleanText.contains(Regex("\\s")) -> ParsedContent(url = cleanText)
                else -> {
                    // A second pass is needed because a first call on "hi" with spaces around it
                    // only trims, leaving "hi"; this call then gives hi.
                    val cleaned = stripQuotes(cleanText)
                    // Only a trailing word that is a valid URL counts as the link.
                    val lastWord = cleaned.split(Regex("\\s+")).last()
                    val extractedUrl = if (URLUtil.isValidUrl(lastWord)) lastWord else null
                    // The trailing link, whatever its scheme, is cut from the text here, and the
                    // rest is trimmed.
                    val textWithoutUrl = cleaned.removeSuffix(extractedUrl ?: "").trim()
                    ParsedContent(text = textWithoutUrl, url = extractedUrl)
                }
            }
            // The parsed content is attached to objectId as its parent.
            val payload = parsed.copy(parentId = objectId)
            val result = zalmeNoApiRepository.uploadText(payload)
            // A failure is recorded in the queue and the job still succeeds; a non-UploadError
            // fails the cast and goes to the catch.
            result.exceptionOrNull()?.let {
                queueRepository.markFailed(uri, it as UploadError)
                return@doWork Result.success()
            }
            queueRepository.markDone(uri)
            Result.success()
        } catch (_: Exception) {
            queueRepository.finish(uri, null)
            Result.success()
        }
    }

    // Reads the shared text behind the uri.
    private fun readText(uri: String): String? =
        contentResolver.openInputStream(Uri.parse(uri))?.use { input ->
            input.bufferedReader().readText()
        }

    private companion object {
        /**
         * Removes at most one quote at each end, then trims, so "hi" becomes hi.
         */
        fun stripQuotes(text: String): String = text.replace(Regex("^\"|\"$"), "").trim()
    }
}
