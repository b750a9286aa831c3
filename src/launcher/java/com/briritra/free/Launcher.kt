/*
 * Drives the app's start under Robolectric and prints what the user would see. The splash is
 * created and set up. Then the main looper is idled every 100 ms until one of three things
 * happens: the splash starts another activity, it shows its retry button, or 30 seconds pass. A
 * HomeActivity intent is replayed into a new HomeActivity so its extras arrive as they would in
 * the app; in every other case the splash's own views are printed. show walks the view tree depth
 * first.
 */
package com.briritra.free

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.briritra.free.mainApp.HomeActivity
import com.briritra.free.mainApp.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start under Robolectric, the host: opens SplashActivity, lets it load the data from the API
 * (the stub server of stubs/api) and open HomeActivity, and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 30000
        var next = app.nextStartedActivity
        val retry = splash.findViewById<View>(R.id.retryBtn)
        // Robolectric runs work posted to the main looper only when that looper is idled, so
        // without the idle call no callback of the splash would ever run here.
        while (next == null && retry.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            next = app.nextStartedActivity
        }
        // A null intent (timeout or retry shown) and any activity other than HomeActivity both
        // take this branch.
        if (next?.component?.className != HomeActivity::class.java.name) {
            println("Splash shows:")
            show(splash.window.decorView, "  ")
            return
        }
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("HomeActivity shows:")
        show(home.findViewById(R.id.drawerLayout), "  ")
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // An id with no resource entry makes getResourceEntryName throw, and such a view is then
        // printed without an id.
        val id = if (view.id == View.NO_ID) "" else runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("")
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        // A hidden view ends the walk for its whole subtree. A visible view with neither id nor
        // text is only left unprinted: its children are still visited, and each level is indented
        // two more spaces.
        if (id.isNotEmpty() || text.isNotEmpty()) println("$indent${view.javaClass.simpleName} $id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
