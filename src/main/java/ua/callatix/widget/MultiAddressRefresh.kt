/*
 * Refreshes outage data for saved address profiles and returns true only when every attempted
 * entry committed with no failures. Without a detailed widget, only entries whose binding equals
 * the repository's active binding are refreshed. Entries are grouped by account, or by department
 * when the account is empty, and the shared transport is cleared after each group even if one
 * throws.
 */
package ua.callatix.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

object MultiAddressRefresh {
    fun detailedInstalled(context: Context) =
        AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, CallatixWidget::class.java))
            .isNotEmpty()

    /**
     * Refreshes the saved addresses through OutageRepository, reusing one HTTP transport
     * that is cleared after each account or department group. Without a detailed widget
     * only addresses with the active binding are refreshed. Throws InterruptedException
     * when the thread is interrupted between addresses.
     */
    @Throws(InterruptedException::class)
    fun refresh(context: Context, source: OutageSource? = null): Boolean {
        // A transport exists only when no source is given, which is what makes the non-null
        // assertion below hold.
        val transport = if (source == null) CycleOperatorTransport(OperatorHttp(context)) else null
        val profiles = AddressProfiles(context)
        val repository = OutageRepository(context, source ?: OutageApi(transport!!))
        val activeBinding = repository.binding()
        val generation = repository.generationToken()
        var allFreshAndComplete = true
        profiles.saved()
            .filter { detailedInstalled(context) || it.profile.binding == activeBinding }
            .groupBy {
                // Grouping key example: two addresses on account 123 share "account:123". An entry
                // with an empty account must carry a dictionary, or the assertion throws.
                it.profile.binding.let {
                    if (it.account.isNotEmpty()) "account:${it.account}"
                    else "dept:${it.dictionary!!.departmentId}"
                }
            }
            .onEach { (_, group) ->
                try {
                    group.forEach { saved ->
                        if (Thread.currentThread().isInterrupted) throw InterruptedException()
                        val binding = saved.profile.binding
                        val data = repository.prepare(binding)
                        val committed = profiles.storeRefresh(
                            saved, data, binding.takeIf { it == activeBinding }?.let { generation })
                        // One uncommitted entry or any failure makes the final result false.
                        allFreshAndComplete = allFreshAndComplete && committed && data.failures.isEmpty()
                        if (committed) binding.dictionary?.let { d ->
                            QueueRegistryRepository(context).run {
                                // Queue data is refreshed only for committed entries whose
                                // dictionary is neither cached nor excluded.
                                if (cached(d) == null && !excluded(d)) refresh(d)
                            }
                        }
                    }
                } finally { transport?.clear() }
            }
        return allFreshAndComplete
    }
}
