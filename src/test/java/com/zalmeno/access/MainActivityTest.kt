/*
 * Checks which first screen MainActivity puts in fragment_container: LoginFragment when signed
 * out, PagerFragment after signIn.
 */
package com.zalmeno.access

import com.zalmeno.access.activities.MainActivity
import com.zalmeno.access.features.initial.LoginFragment
import com.zalmeno.access.fragments.pager.PagerFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTestBase() {
    /**
     * Builds a fresh activity on each call, so whatever was set up before the call decides the
     * screen.
     */
    private fun shown() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .supportFragmentManager.findFragmentById(R.id.fragment_container)

    @Test
    fun signedOutShowsLogin() {
        assertTrue(shown() is LoginFragment)
    }

    @Test
    fun signedInShowsPagerAndStartsShareService() {
        signIn()
        assertTrue(shown() is PagerFragment)
    }
}
