// The start example: does the host's part that Android would do (here Robolectric) and runs the app
// from its launcher activity against the backend stand-in, printing each screen it reaches.
// Run: mvn -B test -Dtest=StartApp
package com.zalmeno.access

import android.Manifest
import android.app.Activity
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.zalmeno.access.activities.SplashActivity
import com.zalmeno.access.stub.BackendServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = BackendServer()
        System.setProperty("api.url", server.start())
        val app = ApplicationProvider.getApplicationContext<MainApplication>()
        FirebaseApp.initializeApp(app)
        // Android grants the manifest's normal permissions at install.
        shadowOf(app).grantPermissions(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE
        )

        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("activity: ${activity.javaClass.simpleName}")
        val seen = mutableSetOf<Any>()
        var quietSince = System.currentTimeMillis()
        // The app runs until nothing new has happened for three seconds.
        while (System.currentTimeMillis() - quietSince < 3000) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
            shadowOf(app).nextStartedActivity?.takeIf { it.component != null }?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(type, intent).setup().get()
                println("activity: ${type.simpleName}")
                quietSince = System.currentTimeMillis()
            }
            (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.forEach {
                if (it.javaClass.name.startsWith("com.zalmeno") && seen.add(it)) {
                    println("fragment: ${it.javaClass.simpleName}")
                    quietSince = System.currentTimeMillis()
                }
            }
        }
        server.stop()
    }
}
