/*
 * Shows the settings page in a web view and acts on messages the page posts back: it can open the
 * icon picker, confirm a sign-out, or switch the app theme. onViewCreated first loads the page
 * through setUpObservables. It then installs a message handler and an external-link handler on the
 * same WebViewWrapper. A theme change writes UserCache.appTheme, refreshes the activity's status
 * bar and then calls onUpdate so the host can react. Confirming sign-out clears the cache, starts
 * the splash activity and finishes the current activity.
 */
package com.zalmeno.access.features.main.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.zalmeno.access.R
import com.zalmeno.access.activities.IconsActivity
import com.zalmeno.access.appmodels.AppJSType
import com.zalmeno.access.appmodels.AppTheme
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.coordinators.ModellableFragment
import com.zalmeno.access.coordinators.ScreenConfig
import com.zalmeno.access.utils.AppIconUtils
import com.zalmeno.access.utils.ObjectDisposable
import com.zalmeno.access.utils.updateStatusBar
import com.zalmeno.access.views.WebViewWrapper
import com.zalmeno.access.webservice.NetworkConstants
import io.reactivex.disposables.CompositeDisposable

/**
 * Implements ObjectDisposable so that onDestroy can call dispose() on compositeDisposable.
 */
class ProfileFragment : ModellableFragment<ProfileViewModel>(), ObjectDisposable {

    override var layoutID: Int = R.layout.frag_profile
    override var config: ScreenConfig = ScreenConfig()
    override val compositeDisposable: CompositeDisposable =
        CompositeDisposable()
    /**
     * Runs only after a SetColorScheme message has already updated the theme and status bar; when
     * it is null, nothing else is notified.
     */
    var onUpdate: (() -> Unit)? = null

    override fun initViewModel(bundle: Bundle?) {
        // The view model is given the fragment's coordinateDelegate, so both share the same
        // delegate.
        viewModel = ProfileViewModel()
        (viewModel as ProfileViewModel).coordinateDelegate = coordinateDelegate
    }

    companion object {

        const val TAG = "ProfileFragment"

        /**
         * Builds the fragment with an empty arguments bundle; initViewModel does not read the
         * bundle it receives.
         */
        fun instance(): ProfileFragment {
            val bundle = Bundle()
            val fragment = ProfileFragment()
            fragment.arguments = bundle
            return fragment
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpObservables()

        // Each message's type goes through AppJSType.getAppJSType; types other than the three
        // checked here are ignored.
        view.findViewById<WebViewWrapper>(R.id.profileWeb).onPostMessage = {
            if (AppJSType.getAppJSType(it.type) == AppJSType.ChooseAppIcon) {
                // activity is null when the fragment is detached, and then the icon screen is not
                // opened.
                activity?.let { activity ->
                    startActivity(Intent(activity, IconsActivity::class.java))
                }
            } else if (AppJSType.getAppJSType(it.type) ==
                AppJSType.SignOut
            ) {
                showLogout()
            } else if (AppJSType.getAppJSType(it.type) == AppJSType.SetColorScheme) {
                val colorScheme = it.value
                // A message without a value falls back to the light colour scheme.
                UserCache.appTheme = AppTheme.themeFromColorScheme(colorScheme ?: "light")
                activity?.updateStatusBar()
                onUpdate?.invoke()
            }
        }

        // Links that the page asks to open outside the app are handed to the system as an
        // ACTION_VIEW intent.
        view.findViewById<WebViewWrapper>(R.id.profileWeb).webClient.willOpenExternalLink = { uri ->
            val i = Intent(Intent.ACTION_VIEW)
            i.data = uri
            startActivity(i)
        }
    }

    private fun showLogout() {
        // With no context, no dialog is shown and the user stays signed in.
        context?.let {
            AlertDialog.Builder(it)
                .setTitle(R.string.log_out)
                .setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.yes) { _, _ ->
                    UserCache.logOut()
                    // After UserCache.logOut, the splash activity is started and this one
                    // finished; if the fragment has no activity by then, only the logout happens.
                    activity?.let { activity ->
                        AppIconUtils.startActiveSplashActivity(activity)
                        activity.finish()
                    }
                }
                .setNegativeButton(R.string.no, null)
                .show()
        }
    }

    private fun setUpObservables() {
        // requireView() does not throw here because this runs from onViewCreated; the page is the
        // apiPath with /settings appended.
        requireView().findViewById<WebViewWrapper>(R.id.profileWeb).load(NetworkConstants.apiPath + "/settings")
    }

    override fun onDestroy() {
        super.onDestroy()
        dispose()
    }


}
