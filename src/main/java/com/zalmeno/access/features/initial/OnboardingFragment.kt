/*
 * Hosts onboarding web content: instance() packs the page path into the arguments, initViewModel
 * builds an OnboardingViewModel from that path and hands it the coordinate delegate, and
 * onViewCreated loads the path into the WebViewWrapper and forwards each posted message to the
 * view model. The view model has to be set before onViewCreated, since both setUpObservables and
 * the message handler cast viewModel to OnboardingViewModel.
 */
package com.zalmeno.access.features.initial

import android.os.Bundle
import android.util.Log
import android.view.View
import com.zalmeno.access.R
import com.zalmeno.access.coordinators.ModellableFragment
import com.zalmeno.access.coordinators.ScreenConfig
import com.zalmeno.access.utils.ObjectDisposable
import com.zalmeno.access.views.WebViewWrapper
import io.reactivex.disposables.CompositeDisposable

class OnboardingFragment : ModellableFragment<OnboardingViewModel>(),
    ObjectDisposable {

    companion object {
        const val TAG = "OnboardingFragment"
        const val KEY_PATH = "KEY_PATH"

        fun instance(onboardingPath: String): OnboardingFragment {
            val frag = OnboardingFragment()
            val args = Bundle()
            args.putString(KEY_PATH, onboardingPath)
            frag.arguments = args
            return frag
        }
    }

    override var layoutID: Int = R.layout.frag_onboarding
    override var config: ScreenConfig = ScreenConfig()
    override val compositeDisposable: CompositeDisposable = CompositeDisposable()

    override fun initViewModel(bundle: Bundle?) {
        // A missing bundle or a missing KEY_PATH entry throws here, so no view model is ever built
        // without a page to load.
        val path = bundle?.getString(KEY_PATH) ?: throw Exception("ViewModel not initialized")
        viewModel = OnboardingViewModel(path)
        (viewModel as OnboardingViewModel).coordinateDelegate = coordinateDelegate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpObservables()
        view.findViewById<WebViewWrapper>(R.id.web).onPostMessage = {
            Log.e("ONBOARDING", "receive $it")
            (viewModel as OnboardingViewModel).onReceivePost(it)
        }
    }

    /**
     * Loads the page once; because it calls requireView, it only works after the view exists,
     * which is why onViewCreated calls it after super.
     */
    private fun setUpObservables() {
        val model = viewModel as OnboardingViewModel
        requireView().findViewById<WebViewWrapper>(R.id.web).load(model.path)
    }

    override fun onDestroy() {
        super.onDestroy()
        dispose()
    }
}
