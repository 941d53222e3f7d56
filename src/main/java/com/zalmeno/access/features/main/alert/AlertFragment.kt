/*
 * Shows a two-line alert with an OK button: instance() stores the headline and subheadline in the
 * arguments, initViewModel copies them into an AlertViewModel, and onViewCreated writes both texts
 * into the layout and routes the OK tap to didTapOk, which hands dismissal to the coordinate
 * delegate.
 */
package com.zalmeno.access.features.main.alert

import android.os.Bundle
import android.view.View
import com.zalmeno.access.R
import com.zalmeno.access.coordinators.ModellableFragment
import com.zalmeno.access.coordinators.ScreenConfig
import com.zalmeno.access.utils.ObjectDisposable
import com.zalmeno.access.views.extensions.ButtonEx
import com.zalmeno.access.views.extensions.TextViewEx
import io.reactivex.disposables.CompositeDisposable

class AlertFragment : ModellableFragment<AlertViewModel>(),
    ObjectDisposable {

    companion object {
        const val TAG = "AlertFragment"

        fun instance(headline: String, subHeadline: String): AlertFragment {
            val frag = AlertFragment()
            val bundle = Bundle()
            bundle.putString("headline", headline)
            bundle.putString("subheadline", subHeadline)
            frag.arguments = bundle
            return frag
        }
    }

    override var layoutID: Int = R.layout.frag_alert
    override var config: ScreenConfig = ScreenConfig()
    override val compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * The keys must match the ones written by instance(); a missing bundle or key yields an empty
     * string, so the alert still shows, just with blank text.
     */
    override fun initViewModel(bundle: Bundle?) {
        val headline = bundle?.getString("headline") ?: ""
        val subHeadline = bundle?.getString("subheadline") ?: ""

        viewModel = AlertViewModel(headline, subHeadline)
        (viewModel as AlertViewModel).coordinateDelegate = coordinateDelegate
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpObservables()

        // Each lookup goes through containerAlert first, so the ids are resolved only inside that
        // container.
        requireView()
            .findViewById<View>(R.id.containerAlert)
            .findViewById<ButtonEx>(R.id.btnOkay)
            .setOnClickListener {
                (viewModel as AlertViewModel).didTapOk()
            }
    }

    /**
     * Sets both texts once from the view model's read-only fields; nothing updates them later.
     */
    private fun setUpObservables() {
        val model = viewModel as AlertViewModel
        requireView()
            .findViewById<View>(R.id.containerAlert)
            .findViewById<TextViewEx>(R.id.txtDesc)
            .setText(model.headline)
        requireView()
            .findViewById<View>(R.id.containerAlert)
            .findViewById<TextViewEx>(R.id.txtSubDesc)
            .setText(model.subHeadline)
    }

    override fun onDestroy() {
        super.onDestroy()
        dispose()
    }
}
