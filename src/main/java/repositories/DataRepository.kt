/*
 * Adapts the app's cached session to the DataStore interface. Reading emits one snapshot built
 * from UserCache after initializeUser. updateData applies the transform to a fresh snapshot,
 * writes the result to UserCache.token and as JSON to the TOKEN_KEY preference, then returns it.
 */
package repositories

import androidx.datastore.core.DataStore
import com.zalmeno.access.appmodels.AppToken
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.prefs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The session token as the workers read and write it.
 */
data class StoredToken(
  val accessToken: String,
  val refreshToken: String?,
  val accessTokenExpirationDate: String?
) {
  fun toBuilder() = Builder(this)

  class Builder(private var token: StoredToken) {
    // Each setter swaps in a copy, so the StoredToken given to toBuilder is never changed.
    fun setAccessToken(value: String) = apply { token = token.copy(accessToken = value) }
    fun setRefreshToken(value: String) = apply { token = token.copy(refreshToken = value) }
    fun build() = token
  }
}

/**
 * store reads and writes the app's own session: UserCache.token and its TOKEN_KEY preference.
 */
class DataRepository {
  val store: DataStore<StoredToken> = object : DataStore<StoredToken> {
    // Each collection emits one snapshot and completes; later updates are not pushed to
    // collectors.
    override val data: Flow<StoredToken> = flow { emit(current()) }

    override suspend fun updateData(transform: suspend (t: StoredToken) -> StoredToken): StoredToken {
      val updated = transform(current())
      // A missing expiry is written as the empty string.
      val appToken = AppToken(updated.accessToken, updated.accessTokenExpirationDate ?: "", updated.refreshToken)
      UserCache.token = appToken
      prefs.edit().putString("TOKEN_KEY", Json.encodeToString(appToken)).apply()
      return updated
    }
  }

  private fun current(): StoredToken {
    UserCache.initializeUser()
    val token = UserCache.token
    // With no cached token, the snapshot has an empty access token and a null refresh token and
    // expiry.
    return StoredToken(token?.token ?: "", token?.refreshToken, token?.expiry)
  }
}
