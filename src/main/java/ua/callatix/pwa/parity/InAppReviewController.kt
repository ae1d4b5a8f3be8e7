/*
 * Decides when a web page's review-opportunity packet may open a native review flow, and reports
 * the outcome through the reply callback as "deferred", "unavailable" or "finished". Usage
 * counters live in shared preferences: onResume records visits with InAppReviewPolicy.visit, and
 * handle reads them back for InAppReviewPolicy.eligible before it stores the attempt time. An
 * epoch counter, raised on pause, on close and on unsafe packets, works with a ten-second uptime
 * deadline so the asynchronous completion can tell that the moment has passed. The flight flag
 * allows one attempt at a time. Only handleFinish or the catch in handle clears it.
 */
package ua.callatix.pwa.parity

import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId

class InAppReviewController(
    private val activity: ComponentActivity,
    private val managerFactory: () -> ReviewManager = { createManager(activity) },
    private val playInstall: () -> Boolean = { isInstalledFromPlay(activity) },
    private val now: () -> Long = System::currentTimeMillis,
    private val presentable: () -> Boolean = { isInteractive(activity) },
    private val uptime: () -> Long = SystemClock::elapsedRealtime,
    private val internalTest: Boolean = false,
) : DefaultLifecycleObserver {
    // In test mode a separate file keeps test attempts and visits out of the real usage history.
    private val prefs = activity.getSharedPreferences(
        if (internalTest) "in_app_review_internal_test_v1" else "in_app_review_v1",
        Context.MODE_PRIVATE,
    )
    private var closed = false
    // completeReview compares this with the value captured in handle, and drops results that
    // started before any later invalidate.
    private var epoch = 0L
    private var flight = false
    private var testAttempted = false

    // invalidate resets this to 0, so any completion still pending fails the uptime check and
    // defers.
    private var safeUntil = 0L

    init {
        activity.lifecycle.addObserver(this)
    }

    fun handle(packet: JSONObject, reply: (String, JSONObject?) -> Unit): Boolean {
        if (packet.optString("type") != "callatix-native/review-opportunity") return false
        // Anything other than a boolean true counts as unsafe, including a missing key or the
        // string "true", and it cancels a pending attempt.
        if (packet.opt("safe") != true) {
            invalidate(); reply("deferred", null); return true
        }
        // In test mode the usage history is ignored, and each instance gets exactly one attempt.
        val ready = if (internalTest) !testAttempted else InAppReviewPolicy.eligible(read(), now())
        if (closed || flight || !installed() || !presentable() || !ready) {
            reply("deferred", null); return true
        }
        // commit() is synchronous. No prompt is tried unless the attempt time was stored, so the
        // 90-day gap in eligible always rests on a recorded attempt.
        if (!prefs.edit().putLong("last_attempt", now()).commit()) {
            reply("deferred", null); return true
        }
        // The captured epoch ties the asynchronous result to this request.
        testAttempted = true; flight = true; val current = epoch
        safeUntil = uptime() + 10_000L
        return try {
            val manager = managerFactory()
            manager.requestReviewFlow().addOnCompleteListener { task -> completeReview(this, current, manager, reply, task) }
            true
        } catch (e: Exception) {
            flight = false; reply("unavailable", null); true
        }
    }

    fun close() {
        closed = true; invalidate(); activity.lifecycle.removeObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        if (closed || !installed() || internalTest) return
        // LocalDate.toString yields the yyyy-MM-dd form that visit checks for.
        val current = now(); val date = Instant.ofEpochMilli(current).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        InAppReviewPolicy.visit(read(), current, date).also { next -> prefs.edit()
            .putLong("first_use", next.firstUse).putLong("last_use", next.lastUse)
            .putInt("uses", next.uses).putStringSet("days", next.days).apply() }
    }

    override fun onPause(owner: LifecycleOwner) = invalidate()
    override fun onCreate(owner: LifecycleOwner) = Unit
    override fun onStart(owner: LifecycleOwner) = Unit
    override fun onStop(owner: LifecycleOwner) = Unit
    override fun onDestroy(owner: LifecycleOwner) = Unit
    // A failure in the install check counts as not installed.
    private fun installed() = runCatching(playInstall).getOrDefault(false)
    private fun invalidate() { epoch += 1; safeUntil = 0L }
    private fun read() = InAppReviewPolicy.Usage(
        prefs.getLong("first_use", 0L), prefs.getLong("last_use", 0L),
        prefs.getInt("uses", 0), prefs.getStringSet("days", emptySet()).orEmpty().toSet(),
        prefs.getLong("last_attempt", 0L),
    )

    companion object {
        private fun createManager(activity: ComponentActivity) =
            ReviewManagerFactory.create(activity.applicationContext ?: activity)

        private fun isInteractive(activity: ComponentActivity) = !activity.isFinishing &&
            !activity.isDestroyed && activity.hasWindowFocus() &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

        private fun isInstalledFromPlay(activity: ComponentActivity) = runCatching {
            val pm = activity.packageManager
            val source = if (Build.VERSION.SDK_INT >= 30) {
                pm.getInstallSourceInfo(activity.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION") pm.getInstallerPackageName(activity.packageName)
            }
            source == "com.android.vending"
        }.getOrDefault(false)

        private fun completeReview(
            controller: InAppReviewController,
            current: Long,
            manager: ReviewManager,
            reply: (String, JSONObject?) -> Unit,
            task: Task<ReviewInfo>,
        ) {
            // Defers when the task did not succeed, the controller is closed, the epoch changed, more
            // than 10 000 ms of uptime passed since handle, or the activity is no longer
            // interactive.
            if (!task.isSuccessful || controller.closed || current != controller.epoch ||
                controller.uptime() > controller.safeUntil ||
                !controller.presentable()
            ) {
                handleFinish(controller, reply, "deferred"); return
            }
            try {
                // "finished" is sent whenever this callback runs. The result of that task is not
                // inspected.
                manager.launchReviewFlow(controller.activity, task.result).addOnCompleteListener {
                    handleFinish(controller, reply, "finished")
                }
            } catch (e: Exception) {
                handleFinish(controller, reply, "unavailable")
            }
        }

        private fun handleFinish(controller: InAppReviewController, reply: (String, JSONObject?) -> Unit, kind: String) {
            // Clearing flight lets the next packet start a new attempt.
            controller.flight = false; reply(kind, null)
        }
    }
}
