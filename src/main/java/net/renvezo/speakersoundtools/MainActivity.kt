/*
 * Builds a single settings screen in code and binds its switch to the app's state stream. Whether
 * the Dolby UI package is installed is checked once, at creation. Each state update resets the
 * switch's checked and enabled flags and picks one status message, and the user's toggles are
 * forwarded to SoundToolsApp.setEnabled.
 */
package net.renvezo.speakersoundtools

import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.android.material.card.MaterialCardView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textview.MaterialTextView

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as SoundToolsApp
        // getApplicationInfo throws when the package is absent, which marks the Dolby UI as
        // missing; the result is not checked again while the activity lives.
        val installed = runCatching {
            packageManager.getApplicationInfo(
                DOLBY_UI,
                PackageManager.ApplicationInfoFlags.of(0),
            )
        }.isSuccess

        // Declared unassigned and set inside the layout builder so the observer below can use
        // them.
        val toggle: MaterialSwitch
        val status: MaterialTextView
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Padding is the system bar and cutout inset plus a fixed margin: a 24 px status
                // bar at density 2 gives a top of 24 + 36 = 60 px.
                ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                    val bars = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars() or
                            WindowInsetsCompat.Type.displayCutout()
                    )
                    view.updatePadding(
                        left = bars.left + 20.dp,
                        top = bars.top + 18.dp,
                        right = bars.right + 20.dp,
                        bottom = bars.bottom + 20.dp,
                    )
                    insets
                }
                addView(text(R.string.app_name, 28))
                addView(
                    text(R.string.subtitle, 14).apply {
                        setPadding(0, 4.dp, 0, 16.dp)
                    }
                )
                addView(
                    MaterialCardView(this@MainActivity).apply {
                        addView(
                            LinearLayout(this@MainActivity).apply {
                                orientation = LinearLayout.VERTICAL
                                setPadding(16.dp, 12.dp, 16.dp, 12.dp)
                                toggle = MaterialSwitch(this@MainActivity).apply {
                                    setText(R.string.allow_speaker_toggle)
                                }
                                addView(toggle)
                                status = text(R.string.vector_required, 14)
                                addView(status)
                            }
                        )
                    }
                )
            }
        )

        // The listener is removed before isChecked is set, so the update made here does not call
        // setEnabled; it is attached again afterward.
        app.state.observe(this) { state ->
            toggle.setOnCheckedChangeListener(null)
            toggle.isChecked = state.enabled
            // Enabled only when the Dolby UI is present, the connection is up and no save is
            // pending.
            toggle.isEnabled = installed && state.connected && !state.saving
            toggle.setOnCheckedChangeListener { _, enabled ->
                app.setEnabled(enabled)
            }
            // The first matching case wins: a missing package hides a save failure, and a failure
            // outranks both saving and connection.
            status.setText(
                when {
                    !installed -> R.string.dolby_ui_absent
                    state.failed -> R.string.save_failed
                    state.saving -> R.string.saving
                    state.connected -> R.string.vector_connected
                    else -> R.string.vector_required
                }
            )
        }
    }

    private fun text(resId: Int, sizeSp: Int) =
        MaterialTextView(this).apply {
            setText(resId)
            // textSize takes sp units, so sizeSp is passed straight through.
            textSize = sizeSp.toFloat()
        }

    /**
     * Truncates toward zero: 18.dp at density 2.75 is 49.5, which becomes 49 px.
     */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density).toInt()
}
