/*
 * Downloads a file named by the input data and saves it to the shared Downloads collection. The
 * relative url is joined to the dev or production host chosen by the data repository and fetched
 * through the API repository. The response is streamed into a new MediaStore entry with the given
 * display name. Missing input, a failed download, insert or copy ends as failure. After a
 * successful copy, markDownloadComplete runs on the main thread.
 */
package com.zalmeno.access.workers

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import repositories.ApiRepository
import repositories.DataRepository

@HiltWorker
class DownloadPayloadWorker @AssistedInject constructor(
  @Assisted private val appContext: Context,
  @Assisted workerParams: WorkerParameters,
  private val zalmeNoApiRepository: ApiRepository,
  private val zalmeNoDataRepository: DataRepository,
) : CoroutineWorker(appContext, workerParams) {
  override suspend fun doWork(): Result {
    val url = inputData.getString("url") ?: return Result.failure()
    val fileName = inputData.getString("file_name") ?: return Result.failure()

    val baseUrl = if (zalmeNoDataRepository.isDevEnvironment()) "https://dev.app.example/" else "https://access.app.example/"
    // Dropping a leading slash avoids a double slash, so "/files/a.pdf" becomes baseUrl plus
    // "files/a.pdf".
    val fileUrl = baseUrl + url.removePrefix("/")

    val response = zalmeNoApiRepository.download(fileUrl).getOrNull() ?: return Result.failure()
    val source = response.source().inputStream()

    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
      put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
    }

    val resolver = appContext.contentResolver
    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
      ?: return Result.failure().also { source.close() }

    try {
      val destination = resolver.openOutputStream(uri)
        ?: return Result.failure().also { source.close(); resolver.delete(uri, null, null) }

      destination.use { output ->
        source.use { input ->
          input.copyTo(output)
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
      // The entry inserted for the download is removed, so no empty or partial file is left.
      resolver.delete(uri, null, null)

      return Result.failure()
    }

    withContext(Dispatchers.Main) { markDownloadComplete(appContext) }

    return Result.success()
  }
}
