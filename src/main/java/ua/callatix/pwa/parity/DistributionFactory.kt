/*
 * Always builds the Play distribution services for the given activity.
 */
package ua.callatix.pwa.parity

import androidx.activity.ComponentActivity

object DistributionFactory {
    fun create(activity: ComponentActivity): DistributionServices = PlayDistributionServices(activity)
}
