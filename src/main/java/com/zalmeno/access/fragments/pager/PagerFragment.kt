/*
 * Hosts a three-page ViewPager2 with Profile on the left, Cards in the middle and Media on the
 * right, and opens on Cards. onViewCreated sets the adapter and colours a load cover by theme. It
 * then subscribes to the shared swipe-enable stream and the companion eventSubject, keeping both
 * subscriptions in compositeDisposable, and hides the cover after a delay. A back press and a
 * GoBack event both return the pager to Cards. The adapter builds each page from a MainScreens
 * screen and hands it this fragment's coordinateDelegate. When Profile reports an update, any
 * CardsFragment held by the activity is reloaded.
 */
package com.zalmeno.access.fragments.pager

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.zalmeno.access.R
import com.zalmeno.access.appmodels.AppTheme
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.coordinators.CoordinatorDelegate
import com.zalmeno.access.coordinators.ModellableFragment
import com.zalmeno.access.coordinators.ScreenConfig
import com.zalmeno.access.features.main.cards.CardsFragment
import com.zalmeno.access.features.main.profile.ProfileFragment
import com.zalmeno.access.screens.MainScreens
import com.zalmeno.access.utils.AppObservables
import com.zalmeno.access.utils.BackPressActionable
import com.zalmeno.access.utils.ObjectDisposable
import com.zalmeno.access.utils.reduceDragSensitivity
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.PublishSubject

class PagerFragment : ModellableFragment<PagerViewModel>(), ObjectDisposable,
    BackPressActionable{

    override var layoutID: Int = R.layout.frag_pager

    override var config: ScreenConfig = ScreenConfig()

    override val compositeDisposable: CompositeDisposable = CompositeDisposable()

    override fun dispose() {
        super.dispose()
    }

    companion object {

        /**
         * This lives in the companion, so it is shared by every PagerFragment and outlives any one
         * view. Posting GoBack moves whichever pager is currently subscribed back to Cards.
         */
        val eventSubject: PublishSubject<Events> = PublishSubject.create()

        /**
         * The bundle is empty, so an instance carries no arguments.
         */
        fun instance(): PagerFragment {
            val args = Bundle().apply {

            }
            return PagerFragment().apply {
                arguments = args
            }
        }

        const val TAG = "PagerFragment"
    }

    enum class Events{
        GoBack
    }

    /**
     * value is the pager position, not the declaration order. Profile is 0, Cards is 1 and Media
     * is 2, so the start page Cards has a page on each side.
     */
    enum class Pages(val value: Int){
        Cards(1),
        Profile(0),
        Media(2);

        companion object {
            /**
             * first throws NoSuchElementException for a value with no page, for example 3.
             */
            fun fromInt(value: Int) = Pages.values().first{it.value == value}
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpObservables()

        activity?.let { act ->
            requireView().findViewById<ViewPager2>(R.id.pager).adapter = PagerAdapter(act, coordinateDelegate)
            requireView().findViewById<ViewPager2>(R.id.pager).apply {
                // One page is kept on each side, so while on Cards both Profile and Media stay
                // built.
                offscreenPageLimit = 1
            }
        }

        // base1 is used for the Light theme and darkGray for any other theme.
        if (UserCache.appTheme == AppTheme.Light){
            requireView().findViewById<FrameLayout>(R.id.loadCover)
                .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.base1))
        }else{
            requireView().findViewById<FrameLayout>(R.id.loadCover)
                .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.darkGray))
        }

        // Other code turns swiping on and off through this shared stream. The subscription is held
        // in compositeDisposable until the view is destroyed.
        AppObservables.viewPagerEnabled.subscribe { enabled ->
            requireView().findViewById<ViewPager2>(R.id.pager).apply {
                isUserInputEnabled = enabled
                Log.e("PAGER", "paging $enabled")
            }
        }.addTo(compositeDisposable)

        eventSubject.subscribe { event ->
            event?.let {
                when(event){
                    Events.GoBack -> {
                        requireView().findViewById<ViewPager2>(R.id.pager).currentItem = Pages.Cards.value
                    }
                }
            }
        }.addTo(compositeDisposable)

        requireView().findViewById<ViewPager2>(R.id.pager).reduceDragSensitivity()
        // The switch to Cards is posted, so it runs on a later main-thread pass after this method
        // returns. The view is looked up null-safely because it may be gone by then.
        requireView().findViewById<ViewPager2>(R.id.pager).post {
            view?.findViewById<ViewPager2>(R.id.pager)?.let {
                it.currentItem = Pages.Cards.value
            }
        }

        // The cover stays over the pager for a fixed 1000 ms, across the posted switch to Cards. A
        // view destroyed by then is left alone.
        Handler().postDelayed({
            view?.findViewById<FrameLayout>(R.id.loadCover)?.let {
                it.visibility = View.INVISIBLE
            }
        }, 1000)
    }



    private class PagerAdapter(
        val fragActivity: FragmentActivity,
        val delegate: CoordinatorDelegate?
    ) : FragmentStateAdapter(fragActivity){

        override fun getItemCount(): Int {
            return Pages.values().size
        }

        /**
         * Each branch makes a fresh screen and sets its delegate before returning that screen's
         * fragment.
         */
        override fun createFragment(position: Int): Fragment {

            if (position == Pages.Cards.value){
                val screenRef = MainScreens.CardScreen()
                screenRef.controllerModel.fragmentController.coordinateDelegate = delegate
                return screenRef.controllerModel.fragmentController
            } else if (position == Pages.Media.value){
                val screenRef = MainScreens.MediaScreen()
                screenRef.controllerModel.fragmentController.coordinateDelegate = delegate
                return screenRef.controllerModel.fragmentController
            } else if (position == Pages.Profile.value) {
                val screenRef = MainScreens.ProfileScreen()
                screenRef.controllerModel.fragmentController.coordinateDelegate = delegate
                (screenRef.controllerModel.fragmentController as? ProfileFragment)?.onUpdate = {
                    Log.e("Profile", "onUpdate")
                    fragActivity.supportFragmentManager.fragments.forEach {
                        (it as? CardsFragment)?.reload()
                    }
                }
                return screenRef.controllerModel.fragmentController
            }
            // This is the fallback for a position that matches no page.
            return Fragment()
        }
    }

    private fun setUpObservables() {

    }

    override fun initViewModel(savedInstance: Bundle?) {
        // The view model gets the fragment's coordinateDelegate as it stands when this runs, so a
        // delegate set later is not passed on.
        viewModel = PagerViewModel().apply {
            coordinateDelegate = this@PagerFragment.coordinateDelegate
            Log.e("PAGER", "delegate $coordinateDelegate")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }



    /**
     * The view's subscriptions end with the view; onViewCreated makes them again for a new one.
     */
    override fun onDestroyView() {
        compositeDisposable.clear()
        super.onDestroyView()
    }

    /**
     * Final disposal runs after the base onDestroy, once onDestroyView has already cleared the
     * view's subscriptions.
     */
    override fun onDestroy() {
        super.onDestroy()
        dispose()
    }

    /**
     * Returns true when it handles the press by moving to Cards. For example, back on Profile (0)
     * sets position 1 and returns true. On Cards it returns false, leaving the press to the
     * caller.
     */
    override fun onBackPressed(): Boolean {

        return if (requireView().findViewById<ViewPager2>(R.id.pager).currentItem != Pages.Cards.value){
            // go back to main feed
            Log.e("PAGER", "back pressed")
            requireView().findViewById<ViewPager2>(R.id.pager).currentItem = Pages.Cards.value
            true
        } else {
            Log.e("PAGER", "finish")
            false
        }
    }


}
