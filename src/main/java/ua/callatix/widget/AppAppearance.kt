/*
 * Tells whether a context draws in the light appearance: its callers set the night bit of the
 * context's uiMode first, so light means that configuration is not night.
 */
package ua.callatix.widget

import android.content.Context
import android.content.res.Configuration

object AppAppearance {
    fun light(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES
}
