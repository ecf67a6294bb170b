// Stand-in for Motorola's Dolby settings app (com.motorola.dolby.dolbyui): see AudioConsts.
package com.motorola.dolby.dolbyui

import android.content.Context

class DsDolbySettings {
    /** The device supports keeping Dolby always active. */
    fun isDolbyAlwaysActiveFeatureEnabled(context: Context) = true
}
