/*
 * Drives MainActivity through the XposedService stub. bindService hands a service to the listeners
 * the app registered; killService marks a service dead and reports it. `stored` is the same remote
 * group the module reads. Each test starts with the Dolby UI installed and the activity launched,
 * and connect waits with settle so the switch and status reflect the read. The cases cover a
 * missing Dolby UI, a dead or replaced service, an unreadable stored value, and saves that
 * succeed, fail, or arrive while another is pending.
 */
package net.renvezo.speakersoundtools

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.github.libxposed.api.XposedFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsAppTest {
    private val framework = XposedFramework(app)
    private val stored = framework.remotePreferences(CONFIG)
    private lateinit var activity: Activity

    @Before
    fun open() {
        installDolbyUi()
        activity = launch()
    }

    /** Binds a service to the app, with [value] stored beforehand, and waits for its read. */
    private fun connect(value: Boolean = false) = framework.bindService().also {
        stored.edit().putBoolean(ALLOW_SPEAKER_TOGGLE, value).commit()
        settle()
    }

    private fun strings(vararg ids: Int) = ids.map(activity::getString)

    @Test
    fun screenOpensWithItsTextsPaddedByTheInsets() {
        val texts = activity.views().filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.containsAll(strings(R.string.app_name, R.string.subtitle, R.string.allow_speaker_toggle, R.string.vector_required)))
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val bars = ViewCompat.getRootWindowInsets(root)!!.getInsets(WindowInsetsCompat.Type.systemBars())
        // The top padding is the system bar inset plus 18 dp truncated to pixels: at density 2.0
        // that is the inset plus 36.
        assertEquals(bars.top + (18 * activity.resources.displayMetrics.density).toInt(), root.paddingTop)
    }

    @Test
    fun withoutTheDolbyUiTheSwitchStaysDisabled() {
        // The package is removed before a fresh launch, so the new activity sees it missing from
        // the start.
        shadowOf(app.packageManager).deletePackage(DOLBY_UI)
        activity = launch()
        connect()
        assertEquals(strings(R.string.dolby_ui_absent), listOf(activity.status))
        assertFalse(activity.toggle.isEnabled)
    }

    @Test
    fun boundServiceShowsTheStoredValueUntilItDies() {
        val log = activity.statusLog()
        val service = connect(value = true)
        assertTrue(activity.toggle.isChecked && activity.toggle.isEnabled)
        framework.killService(service)
        settle()
        // The status shows saving while the read is pending, then vector_connected, then
        // vector_required after the death.
        assertEquals(strings(R.string.saving, R.string.vector_connected, R.string.vector_required), log)
        assertFalse(activity.toggle.isChecked || activity.toggle.isEnabled)
    }

    @Test
    fun failedReadAndReplacedServices() {
        framework.bindService()
        // A String under the boolean key makes SharedPreferences.getBoolean throw
        // ClassCastException, so the read fails.
        stored.edit().putString(ALLOW_SPEAKER_TOGGLE, "on").commit()
        settle()
        assertEquals(strings(R.string.save_failed), listOf(activity.status))
        assertFalse(activity.toggle.isEnabled)

        val log = activity.statusLog()
        val old = framework.bindService()
        // The service is marked dead without any report, so its death is only announced after a
        // newer service has been bound.
        old.alive = false
        connect()
        framework.killService(old)
        settle()
        // The late death report for the replaced service adds nothing after vector_connected.
        assertEquals(strings(R.string.saving, R.string.saving, R.string.vector_connected), log)
    }

    @Test
    fun flippingTheSwitchStoresTheValueAndIgnoresFlipsWhileSaving() {
        connect()
        val log = activity.statusLog()
        activity.toggle.performClick()
        // This second flip arrives while the click's save is pending, and the result shows it was
        // dropped.
        app.setEnabled(false)
        settle()
        assertEquals(strings(R.string.saving, R.string.vector_connected), log)
        assertTrue(activity.toggle.isChecked && stored.getBoolean(ALLOW_SPEAKER_TOGGLE, false))
    }

    @Test
    fun failedCommitPutsTheOldValueBackAndFlipsWhileDisconnectedAreIgnored() {
        // Flipped before any service is bound: the switch stays off and nothing is stored.
        app.setEnabled(true)
        assertFalse(activity.toggle.isChecked || stored.contains(ALLOW_SPEAKER_TOGGLE))
        // The service throws DeadObjectException on every call but was never reported dead, so the
        // click's write fails and the switch returns to off.
        connect().alive = false
        activity.toggle.performClick()
        settle()
        assertEquals(strings(R.string.save_failed), listOf(activity.status))
        assertFalse(activity.toggle.isChecked || stored.getBoolean(ALLOW_SPEAKER_TOGGLE, false))
    }
}
