/*
 * Splash screen that checks whether the stored session is usable before handing off to
 * MainActivity. On resume and on every network change, it refreshes the token if one exists, then
 * fetches the account and caches its links in UserCache. handleError deals with failures: it shows
 * a message and waits for the next trigger, retries the refresh once, or moves on, clearing stored
 * credentials when the session is judged invalid. isCurrentlyValidating keeps these triggers from
 * starting overlapping requests, and hasFinished stops network changes from restarting the flow.
 */
package com.zalmeno.access.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.zalmeno.access.R
import com.zalmeno.access.appmodels.AppTheme
import com.zalmeno.access.appmodels.AppUserLinks
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.prefs
import com.zalmeno.access.utils.ConnectivityUtil
import com.zalmeno.access.utils.isDarkMode
import com.zalmeno.access.utils.remove
import com.zalmeno.access.utils.updateStatusBar
import com.zalmeno.access.views.extensions.TextViewEx
import com.zalmeno.access.webservice.AppWebservice
import com.zalmeno.access.webservice.ErrorHandler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class SplashActivity : AppCompatActivity() {

    /**
     * Holds the network and web-service subscriptions; disposing it in onDestroy cancels any still
     * in flight.
     */
    private val compositeDisposable = CompositeDisposable()
    private var connectivity: ConnectivityUtil? = null
    /**
     * Set as soon as navigation begins, so later connectivity events start no new requests.
     */
    private var hasFinished: Boolean = false
    /**
     * True while a refresh or account request is pending; refreshToken returns early while it is
     * set, and it is cleared when the account request finishes or any error is handled.
     */
    private var isCurrentlyValidating: Boolean = false
    private var currentLog: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_splash)
        Glide.with(this)
                .load(R.raw.loading)
                .into(findViewById<AppCompatImageView>(R.id.imgLoader))

        // The system dark-mode state picks the theme through themeFromColorScheme.
        if (isDarkMode) {
            UserCache.appTheme = AppTheme.themeFromColorScheme("dark")
        } else {
            UserCache.appTheme = AppTheme.themeFromColorScheme("light")
        }

        showLog("start...")
        updateStatusBar()
        connectivity = ConnectivityUtil(this)
        // Each connectivity change retries the flow; the guard in refreshToken drops the call if a
        // request is already pending.
        connectivity?.networkState?.subscribe { isConnected ->
            showLog("connectivity change... isConnected $isConnected")
            if (!hasFinished) {
                refreshToken(false)
            }
        }?.addTo(compositeDisposable)
    }

    override fun onResume() {
        super.onResume()
        showLog("onResume...")
        UserCache.initializeUser()

        refreshToken(false)

        // Observation runs only while resumed; onPause stops it, and a granted permission result
        // restarts it.
        connectivity?.startNetworkObservable()
    }

    override fun onPause() {
        connectivity?.stopNetworkObservable()
        showLog("onPause...")
        super.onPause()
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }

    /**
     * fromError is true only for the single retry that handleError starts after an
     * InvalidTokenException, so a second failure signs out instead of looping.
     */
    private fun refreshToken(fromError: Boolean) {
        if (isCurrentlyValidating) {
            showLog("Requesting token...")
            return
        }

        // A refresh is tried only when a cached token has a refresh token; otherwise
        // checkUserViews decides directly.
        if (UserCache.hasToken() && UserCache.token?.refreshToken != null) {
            this.isCurrentlyValidating = true
            showLog("will request new token...")
            AppWebservice.refreshToken().subscribe({ response ->
                showLog("refresh token retrieved...")
                checkUserViews(fromError)
            }, { error ->
                showLog("refreshToken error... " + error.message)
                this.isCurrentlyValidating = false
                Log.e("SPLASH", "ERROR: " + Log.getStackTraceString(error))
                error?.let {
                    // canContinueOnError is false here, so an unknown error during refresh leaves
                    // the splash screen showing its message.
                    handleError(error, fromError, false)
                }
            }).addTo(this.compositeDisposable)
        } else {
            this.isCurrentlyValidating = false
            showLog("no refresh token")
            Log.e("SPLASH", "NO TOKEN:::")
            checkUserViews(fromError)
        }
    }

    private fun handleError(throwableError: Throwable, fromError: Boolean, canContinueOnError: Boolean) {
        // Clearing the flag first lets the InvalidTokenException branch call refreshToken again
        // instead of being dropped by its guard.
        isCurrentlyValidating = false
        var errMsg = ""

        val apiError = ErrorHandler.transformThrowable(throwableError, this)
        showLog("handleError error... " + ErrorHandler.getErrorMessage(apiError))
        showLog("check error... $apiError")
        // Branches that only call showNext leave errMsg empty, so the showError call below hides
        // the error text.
        when (apiError) {
            is ErrorHandler.ResponseError -> {
                when (apiError.statusCode) {
                    ErrorHandler.API_INVALID_SESSION -> {
                        showNext(true)
                    }
                    else -> {
                        errMsg = ErrorHandler.getErrorMessage(apiError)
                    }
                }
            }
            is ErrorHandler.APIUnknownError -> {
                errMsg = ErrorHandler.getErrorMessage(apiError)
                if (canContinueOnError) {
                    showNext(false)
                }
            }
            is ErrorHandler.NoToken -> {
                showNext(true)
            }
            is ErrorHandler.APIConflict -> {
                showNext(false)
            }
            is ErrorHandler.NoConnection -> {
                errMsg = ErrorHandler.getErrorMessage(apiError)
            }
            is ErrorHandler.Forbidden -> {
                errMsg = ErrorHandler.getErrorMessage(apiError)
                // A forbidden account fetch keeps the data and opens MainActivity; a forbidden
                // refresh clears the credentials first.
                showNext(!canContinueOnError)
            }
            is ErrorHandler.InvalidTokenException -> {
                if (!fromError) {
                    refreshToken(true)
                    errMsg = "Requesting new token"
                } else {
                    showNext(true)
                }
            }
            else -> {
                errMsg = "Something went wrong"
                if (apiError.message != null) {
                    errMsg = apiError.message!!
                }
                showLog("Unhandled Error: $apiError")
            }
        }
        showError(errMsg)
    }

    private fun showError(msg: String) {
        runOnUiThread {
            val txtError = findViewById<TextViewEx>(R.id.txtError)
            if (txtError != null) {
                txtError.text = msg
                txtError.visibility = if (msg.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    private fun showNext(shouldClearData: Boolean) {
        showLog("determine next screen")
        if (shouldClearData) {
            showLog("clear all data")
            this.clearAll()
        }
        showLog("go to next screen")
        startMainAndFinish()
    }

    private fun checkUserViews(fromError: Boolean) {
        // Without a token there is nothing to fetch, so MainActivity opens without cached links.
        if (!UserCache.hasToken()) {
            Log.e("SPLASH", "NO TOKEN::: get user")
            showLog("no token for account")
            isCurrentlyValidating = false
            startMainAndFinish()
            return
        }
        isCurrentlyValidating = true
        showLog("get user account")
        AppWebservice.getAccountAndViews().subscribe({ response ->
            showLog("got user account!")
            isCurrentlyValidating = false
            UserCache.appLinks = AppUserLinks(response.onboard.active, response.onboard.url, response.main.url)
            startMainAndFinish()
        }, { error ->
            isCurrentlyValidating = false
            Log.e("SPLASH", "ERROR: " + Log.getStackTraceString(error))
            showLog("Error on user account -- $error")
            error?.let {
                // canContinueOnError is true, so an unknown or forbidden error here still opens
                // MainActivity and keeps stored data.
                handleError(error, fromError, true)
            }
        }).addTo(this.compositeDisposable)
    }

    private fun startMainAndFinish() {
        // Set before posting to the UI thread, so connectivity events that arrive meanwhile do not
        // restart the flow.
        hasFinished = true;
        runOnUiThread {
            updateStatusBar()
            val mainIntent = Intent(this@SplashActivity, MainActivity::class.java)
            // NEW_TASK with CLEAR_TASK removes the splash from the back stack, and the zero
            // transition skips the animation.
            mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            showLog("start activity")
            startActivity(mainIntent)
            overridePendingTransition(0, 0)
            showLog("finish")
            finish()
        }
    }

    private fun clearAll() {
        UserCache.token = null
        UserCache.user = null
        // The persisted user and token entries are removed as well, so the next launch finds no
        // session.
        prefs remove "USER_KEY"
        prefs remove "TOKEN_KEY"
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == ConnectivityUtil.requestPermissionCode) {
            // Only the first grant result is checked; an empty array leaves observation stopped.
            val result = grantResults.firstOrNull()
            if (result != null) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    connectivity?.startNetworkObservable()
                }
            }
        }
    }

    private fun showLog(msg: String) {}
}
