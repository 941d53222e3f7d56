/*
 * Uploads one queued attachment by reading the bytes behind a content uri, calling the API
 * repository's upload and then complete, and recording each outcome in the queue repository under
 * that uri. The entry is marked uploading first, then ends as done, as failed with an UploadError,
 * or finished with null. Only missing input returns failure, and every other path returns success,
 * so no path asks WorkManager to retry.
 */
package com.zalmeno.access.workers

import android.content.Context
import android.net.Uri
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import repository.MyMindApiRepository
import repository.QueueRepository
import repository.UploadError

@HiltWorker
class UploadBlobWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val zalmeNoApiRepository: MyMindApiRepository,
    private val queueRepository: QueueRepository,
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        // All three keys are required and the queue is untouched if one is absent.
        val uri = inputData.getString("uri") ?: return Result.failure()
        val objectId = inputData.getString("object_id") ?: return Result.failure()
        val attachmentId = inputData.getString("attachment_id") ?: return Result.failure()
        // A missing type becomes empty, which toMediaTypeOrNull turns into no media type.
        val type = inputData.getString("type").orEmpty()
        return try {
            queueRepository.markUploading(uri)
            // The stream is read on the IO dispatcher, and a null stream finishes the entry with
            // null.
            val blob = withContext(Dispatchers.IO) {
                readAttachment(uri, type)
            } ?: run {
                queueRepository.finish(uri, null)
                return Result.success()
            }
            // Upload must succeed before complete sends the blob, and a failure of either is
            // stored through markFailed.
            val upload = zalmeNoApiRepository.upload(objectId, attachmentId)
            upload.exceptionOrNull()?.let {
                queueRepository.markFailed(uri, it as UploadError)
                return@doWork Result.success()
            }
            val complete = zalmeNoApiRepository.complete(objectId, attachmentId, blob)
            complete.exceptionOrNull()
                ?.let {
                    queueRepository.markFailed(uri, it as UploadError)
                    return@doWork Result.success()
                }
            queueRepository.markDone(uri)
            Result.success()
        } catch (_: Exception) {
            // Any exception thrown here, including one from reading the stream, finishes the entry
            // with null.
            queueRepository.finish(uri, null)
            Result.success()
        }
    }

    // Reads the content behind the uri into a request body of the given media type.
    private fun readAttachment(uri: String, type: String): RequestBody? =
        applicationContext.contentResolver.openInputStream(Uri.parse(uri))?.use { input ->
            input.readBytes().toRequestBody(type.toMediaTypeOrNull())
        }
}
