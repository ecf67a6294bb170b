/*
 * Helpers standing in for Android and the user in the tests and the demo. They reach the running
 * SoundToolsApp, fake an install of the DOLBY_UI package, launch MainActivity, and wait until a
 * pending read or write has answered. They also pick the switch and the status line out of the
 * activity's views.
 */
package net.renvezo.speakersoundtools

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.core.view.allViews
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textview.MaterialTextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The host's part for the tests and the example: what Android and the user do.

val app get() = RuntimeEnvironment.getApplication() as SoundToolsApp

/**
 * Registers the package with the shadow package manager so the app sees the Dolby UI as installed;
 * tests delete it to cover its absence.
 */
fun installDolbyUi() = shadowOf(app.packageManager).installPackage(
    PackageInfo().apply {
        packageName = DOLBY_UI
        applicationInfo = ApplicationInfo().apply { packageName = DOLBY_UI }
    }
)

fun launch(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Runs what is posted to the main thread until the pending read or write has answered. */
fun settle() {
    // Allows up to 2000 rounds with 2 ms sleeps, about 4 s, for `saving` to turn false. A null
    // state keeps the loop going. When the rounds run out it returns silently, and the test then
    // fails at its own assertions.
    repeat(2000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (app.state.value?.saving == false) return
        Thread.sleep(2)
    }
}

fun Activity.views() = window.decorView.allViews.toList()

/**
 * single() fails unless the screen has exactly one MaterialSwitch.
 */
val Activity.toggle get() = views().filterIsInstance<MaterialSwitch>().single()

/**
 * The status line is taken to be the last MaterialTextView in view order.
 */
private val Activity.statusView get() = views().filterIsInstance<MaterialTextView>().last()

val Activity.status get() = statusView.text.toString()

/** Every text that the status line shows from now on. */
fun Activity.statusLog() = mutableListOf<String>().also { log -> statusView.doAfterTextChanged { log += it.toString() } }
