/*
 * Swaps a Google ID token for an app token and routes the user afterwards. The app token and user
 * come from AppWebservice and are stored in UserCache and in prefs as JSON. Next it loads the
 * account's links and routes through coordinateDelegate to onboarding or the main pager.
 * networkState is the channel LoginFragment observes. A login emits Started, then Finished on
 * success or Error on failure. The second request runs only after the token response has been
 * cached.
 */
package com.zalmeno.access.features.initial

import android.util.Log
import com.zalmeno.access.MainApplication
import com.zalmeno.access.appmodels.AppToken
import com.zalmeno.access.appmodels.AppUser
import com.zalmeno.access.appmodels.AppUserLinks
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.coordinators.CoordinatedInitiable
import com.zalmeno.access.coordinators.CoordinatorDelegate
import com.zalmeno.access.prefs
import com.zalmeno.access.screens.InitialScreens
import com.zalmeno.access.screens.MainScreens
import com.zalmeno.access.utils.startShareService
import com.zalmeno.access.webservice.ApiNetworkState
import com.zalmeno.access.webservice.AppWebservice
import com.zalmeno.access.webservice.ErrorHandler
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import retrofit2.adapter.rxjava2.HttpException

class LoginViewModel : CoordinatedInitiable() {

    override var coordinateDelegate: CoordinatorDelegate? = null

    /**
     * A BehaviorSubject replays its last value, so a newly created view picks up the current login
     * state at once.
     */
    val networkState: BehaviorSubject<ApiNetworkState> =
        BehaviorSubject.create()

    fun didLogin() {
        coordinateDelegate?.coordinate(MainScreens.PagerScreen())
    }

    fun didLoginWithToken(token: String, willRegister: Boolean) {
        networkState.onNext(ApiNetworkState.Started)

        // flatMap chains getAccountAndViews after the token has been cached. A failure in either
        // request goes to the error callback.
        AppWebservice.getToken(token, willRegister).flatMap {
            Log.e("LOGIN", "token received")
            val appToken = AppToken(it.token,it.expires,it.refreshToken)
            UserCache.token = appToken
            val appUser = AppUser(it.user.isOnboarded,it.user.isOnWaitList)
            UserCache.user = appUser

            // apply writes in the background, while UserCache already holds the same values for
            // the rest of this chain.
            prefs.edit().putString("TOKEN_KEY", Json.encodeToString(appToken)).apply()

            prefs.edit().putString("USER_KEY", Json.encodeToString(appUser)).apply()
            return@flatMap AppWebservice.getAccountAndViews()

        }.subscribe({
            UserCache.appLinks = AppUserLinks(it.onboard.active,
                it.onboard.url,
                it.main.url)

            networkState.onNext(ApiNetworkState.Finished)

            // When onboard.active is true the user goes to Onboarding with its URL. Otherwise the
            // share service starts and PagerScreen replaces the stack as root.
            if (it.onboard.active) {
                coordinateDelegate?.coordinate(InitialScreens.Onboarding(it.onboard.url))
            } else {
                MainApplication.appContext.startShareService()
                coordinateDelegate?.coordinate(MainScreens.PagerScreen(), isRoot = true)
            }

            Log.e("LOGIN", "auth - $it")

        }, {
            // The error is first passed through ErrorHandler.transformThrowable. Only its message
            // is kept, and the fragment shows that message in txtError.
            networkState.onNext(
                ApiNetworkState.Error(
                    Exception(
                        ErrorHandler.transformThrowable(it, MainApplication.appContext).message
                    )
                )
            )
            Log.e("LOGIN", "ERROR: ${Log.getStackTraceString(it)}")
        }).addTo(compositeDisposable)
    }

    private fun asHttpException(error: Throwable): HttpException? {
        return error as? HttpException
    }

}
