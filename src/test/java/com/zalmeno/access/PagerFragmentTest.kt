/*
 * Tests PagerFragment's page switching. The shared GoBack event and a back press both return to
 * the cards page, and viewPagerEnabled toggles swiping. A GoBack sent after the fragment is
 * detached must raise no RxJava error. Each test starts signed in, with the pager shown on the
 * cards page.
 */
package com.zalmeno.access

import android.os.Looper
import androidx.viewpager2.widget.ViewPager2
import com.zalmeno.access.activities.MainActivity
import com.zalmeno.access.fragments.pager.PagerFragment
import com.zalmeno.access.utils.AppObservables
import io.reactivex.plugins.RxJavaPlugins
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PagerFragmentTest : AppTestBase() {
    private lateinit var pager: PagerFragment
    /**
     * Re-read from the fragment's view on each access.
     */
    private val pages get() = pager.requireView().findViewById<ViewPager2>(R.id.pager)

    @Before
    fun openPager() {
        signIn()
        pager = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .supportFragmentManager.findFragmentById(R.id.fragment_container) as PagerFragment
        waitUntil { pages.currentItem == PagerFragment.Pages.Cards.value }
    }

    @Test
    fun goBackAndBackPressReturnToCards() {
        pages.currentItem = PagerFragment.Pages.Media.value
        PagerFragment.eventSubject.onNext(PagerFragment.Events.GoBack)
        assertEquals(1, pages.currentItem)

        pages.currentItem = PagerFragment.Pages.Profile.value
        // A back press from another page switches to cards and is consumed. On cards it returns
        // false, leaving the back press to the host.
        assertTrue(pager.onBackPressed())
        assertEquals(1, pages.currentItem)
        assertFalse(pager.onBackPressed())
    }

    @Test
    fun viewPagerEnabledLocksSwiping() {
        AppObservables.viewPagerEnabled.onNext(false)
        assertFalse(pages.isUserInputEnabled)
        AppObservables.viewPagerEnabled.onNext(true)
        assertTrue(pages.isUserInputEnabled)
    }

    @Test
    fun aViewGoneWithinASecondIsLeftAlone() {
        val errors = mutableListOf<Throwable>()
        // Errors that reach RxJava's global handler are collected here. The handler is reset in
        // finally so later tests keep the default.
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            pager.parentFragmentManager.beginTransaction().detach(pager).commitNow()
            PagerFragment.eventSubject.onNext(PagerFragment.Events.GoBack)
            // One second of looper time lets any delayed handling of the event run against the
            // detached fragment.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        } finally {
            RxJavaPlugins.setErrorHandler(null)
        }
        assertEquals(listOf<Throwable>(), errors)
    }
}
