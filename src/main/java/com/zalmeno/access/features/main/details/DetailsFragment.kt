/*
 * Shows a single card's web page and connects messages posted by that page to DetailsViewModel. It
 * also resizes a bottom container to match the keyboard height. instance stores the card id in the
 * fragment arguments, and initViewModel reads it back to build the view model. onViewCreated casts
 * viewModel, so it expects the view model to be set already. Subscriptions held through
 * ObjectDisposable are disposed in onDestroy.
 */
package com.zalmeno.access.features.main.details

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.zalmeno.access.R
import com.zalmeno.access.appmodels.AppTheme
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.coordinators.ModellableFragment
import com.zalmeno.access.coordinators.ScreenConfig
import com.zalmeno.access.utils.KeyboardHeightProvider
import com.zalmeno.access.utils.ObjectDisposable
import com.zalmeno.access.views.WebViewWrapper
import com.zalmeno.access.webservice.NetworkConstants

import io.reactivex.disposables.CompositeDisposable

class DetailsFragment : ModellableFragment<DetailsViewModel>(), ObjectDisposable {



    override val compositeDisposable: CompositeDisposable = CompositeDisposable()
    override var layoutID: Int = R.layout.frag_details

    override var config: ScreenConfig = ScreenConfig()

    companion object {
        const val keyDetailsId = "keyDetailsId"

        // Passing the id through arguments rather than a constructor lets the id survive when the
        // system recreates the fragment.
        fun instance(detailId: String): DetailsFragment {
            val frag = DetailsFragment()
            val args = Bundle()
            args.putString(keyDetailsId, detailId)
            frag.arguments = args
            return frag
        }

        const val TAG = "DetailsFragment"
    }

    override fun initViewModel(bundle: Bundle?) {
        // Missing arguments or a missing key give an empty id, so the page loaded is apiPath +
        // "/cards/".
        val detailsId = bundle?.getString(keyDetailsId) ?: ""
        viewModel = DetailsViewModel(detailsId)
        (viewModel as DetailsViewModel).coordinateDelegate = this.coordinateDelegate

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpObservables()

        // Messages arriving while the fragment has no activity are dropped.
        requireView().findViewById<WebViewWrapper>(R.id.webDetail)
            .onPostMessage = { postMessage ->
                activity?.let { fragActivity ->
                    (viewModel as DetailsViewModel).onReceivePostMessage(postMessage, fragActivity)
                }
            }

        requireView().findViewById<WebViewWrapper>(R.id.webDetail).hideCoverOnFinish = false

        // Any theme other than Light gets the dark gray background.
        if (UserCache.appTheme == AppTheme.Light) {
            requireView().findViewById<WebViewWrapper>(R.id.webDetail).setBgColor(R.color.base1)
        } else {
            requireView().findViewById<WebViewWrapper>(R.id.webDetail).setBgColor(R.color.darkGray)
        }

        // External links are handed to whatever app handles ACTION_VIEW for that url, outside the
        // web view.
        requireView().findViewById<WebViewWrapper>(R.id.webDetail).webClient.willOpenExternalLink =
            { url ->
                activity?.let { currentActivity ->
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = url
                    currentActivity.startActivity(i)
                }
            }

        setUpKeyboardListener()
    }

    private fun setUpKeyboardListener() {
        Log.e("Details", "setUpKeyboardListener" )
        // Without an activity there is no window manager, so no keyboard listener is installed.
        val currentActivity = activity ?: return
        KeyboardHeightProvider(
            requireContext(), currentActivity.windowManager, requireView().findViewById<ConstraintLayout>(
                R.id.detailsRoot
            ), object : KeyboardHeightProvider.KeyboardHeightListener {
                override fun onKeyboardHeightChanged(
                    keyboardHeight: Int,
                    keyboardOpen: Boolean,
                    isLandscape: Boolean
                ) {

                    // The bottom container takes the keyboard's height, which pushes the content
                    // above the keyboard. Reassigning layoutParams makes the view request a new
                    // layout with that height.
                    if(requireView().findViewById<FrameLayout>(R.id.bottomContainer) != null) {
                        requireView().findViewById<FrameLayout>(R.id.bottomContainer).
                            layoutParams.let { layoutParams ->
                            layoutParams.height = keyboardHeight
                            requireView().findViewById<FrameLayout>(R.id.bottomContainer).layoutParams =
                                layoutParams
                        }
                    }


                }
            })

    }

    private fun setUpObservables() {
        (viewModel as DetailsViewModel).let {
            // For example, a detailId of "abc" loads apiPath + "/cards/abc".
            requireView().findViewById<WebViewWrapper>(R.id.webDetail)
                .load(NetworkConstants.apiPath + "/cards/${it.detailId}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposal comes after the superclass teardown and releases subscriptions held through
        // ObjectDisposable.
        dispose()
    }

}
