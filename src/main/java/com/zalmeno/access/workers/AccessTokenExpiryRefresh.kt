/*
 * Renews the stored access and refresh tokens when the stored access-token expiry falls within the
 * next 30 days. The expiry is read from the data repository's store, parsed as UTC and compared
 * with now plus 30 days. Only a near expiry fetches new tokens from the API repository, and both
 * tokens are then written back to the store. An unparsable expiry or a failed fetch ends as
 * failure, and a far-off expiry ends as success with nothing changed.
 */
package com.zalmeno.access.workers

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import repositories.ApiRepository
import repositories.DataRepository

@HiltWorker
class AccessTokenExpiryRefresh @AssistedInject constructor(
  @Assisted appContext: Context,
  @Assisted workerParams: WorkerParameters,
  private val zalmeNoApiRepository: ApiRepository,
  private val zalmeNoDataRepository: DataRepository,
) : CoroutineWorker(appContext, workerParams) {
  override suspend fun doWork(): Result {
    val tokenExpiry =
      runBlocking(Dispatchers.IO) { zalmeNoDataRepository.store.data.first() }.accessTokenExpirationDate
    // The expiry is UTC with seven fractional digits and a literal Z; the first three digits
    // (milliseconds) are read. A missing expiry or any other shape fails the parse, and the work
    // ends as failure.
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    sdf.timeZone = TimeZone.getTimeZone("UTC")

    val currentExpiryDate = try {
      // The fraction is cut to three digits to fit the pattern, so ".1234567Z" becomes ".123Z".
      sdf.parse(tokenExpiry!!.replace(Regex("(\\.\\d{3})\\d+"), "$1"))
    } catch (_: Exception) {
      null
    } ?: return Result.failure()

    // An expiry 20 days away is before now plus 30 days and triggers a refresh, while one 40 days
    // away does not.
    val update30DaysFromNow = System.currentTimeMillis() + 30.toDuration(DurationUnit.DAYS).inWholeMilliseconds

    return if (currentExpiryDate.before(Date(update30DaysFromNow))) {
      val tokens = zalmeNoApiRepository.fetchAccessToken()

      if (tokens.isFailure) {
        Result.failure()
      } else {
        val (accessToken, refreshToken) = tokens.getOrThrow()

        zalmeNoDataRepository.store.updateData { it.toBuilder().setAccessToken(accessToken).build() }
        zalmeNoDataRepository.store.updateData { it.toBuilder().setRefreshToken(refreshToken).build() }

        Result.success()
      }
    } else {
      Result.success()
    }
  }
}
