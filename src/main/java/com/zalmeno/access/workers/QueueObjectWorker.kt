/*
 * Copies a shared object's content into a local file and puts it on the queue. Non-text types are
 * fetched with downloadObjectBlock, stored as a QUEUED QueueItem and scheduled with enqueueObject.
 * Text types use downloadTextBlock, the repository's track call and enqueueFile.
 */
package com.zalmeno.access.workers

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID
import proto.QueueItem
import proto.QueueStatus
import repositories.QueueRepository
import scheduling.QueueScheduler

@HiltWorker
class QueueObjectWorker @AssistedInject constructor(
  @Assisted appContext: Context,
  @Assisted workerParams: WorkerParameters,
  private val queueRepository: QueueRepository,
  private val contentResolver: ContentResolver,
  private val workManager: WorkManager,
) : CoroutineWorker(appContext, workerParams) {
  override suspend fun doWork(): Result {
    val sourceUri = inputData.getString("uri") ?: return Result.failure()
    val type = inputData.getString("type") ?: return Result.failure()
    val objectId = inputData.getString("object_id") ?: return Result.failure()
    val spaceId = inputData.getString("space_id")

    // A type such as "image/png" takes the object path, while "text/plain" takes the text path.
    if (!type.startsWith("text/")) {
      // The same random id is stored on the item and passed to the scheduler, which links the
      // scheduled work to this queue entry.
      val id = UUID.randomUUID().toString()
      val file = withContext(Dispatchers.IO) { downloadObjectBlock(sourceUri) }
      val uri = Uri.fromFile(file!!).toString()

      val item = QueueItem.newBuilder().apply {
        setUri(uri)
        setCreatedAt(System.currentTimeMillis())
        setUpdatedAt(System.currentTimeMillis())
        setStatus(QueueStatus.QUEUED)
        setId(id)
        setObjectId(objectId)
        setType(type)
      }.build()

      // Items are keyed by the local file URI, so a later item with the same URI replaces this
      // one.
      queueRepository.store.updateData { it.toBuilder().putItems(uri, item).build() }

      QueueScheduler.enqueueObject(workManager, uri, objectId, id, type, 0L)
    } else {
      val file = withContext(Dispatchers.IO) { downloadTextBlock(sourceUri) }
      val uri = Uri.fromFile(file!!).toString()

      queueRepository.track(uri, objectId, type)

      QueueScheduler.enqueueFile(workManager, uri, objectId, 0L)
    }

    return Result.success()
  }
}
