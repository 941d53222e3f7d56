package repositories

import com.zalmeno.access.webservice.AppWebservice

/**
 * The backend calls of the background workers.
 */
class ApiRepository {
  /**
   * Refreshes the session with the stored refresh token; on success the new access and refresh
   * token, which AppWebservice has also stored.
   */
  fun fetchAccessToken(): Result<Pair<String, String>> = runCatching {
    val token = AppWebservice.refreshToken().blockingGet()
    Pair(token.token, token.refreshToken ?: "")
  }
}
