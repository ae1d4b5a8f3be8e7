/*
 * WorkManager job with two modes chosen by the "intent" input. Without it, the job fetches the FCM
 * token, registers it through NativePush and stores the server's answer on success. With it, the
 * job reports receipt of a pushed intent, displays the returned payload when allowed, and then
 * reports the display. A missing or disabled binding ends the job successfully.
 */
package ua.callatix.pwa.parity

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.tasks.Tasks

import java.util.concurrent.TimeUnit

import org.json.JSONObject

class NativeNotificationWorker(c: Context, parameters: WorkerParameters) :
  Worker(c, parameters) {
  /**
   * Sends a receipt request carrying the intent id and state; callers treat a null result as no
   * answer.
   */
  private fun receipt(
    context: Context,
    config: JSONObject,
    intentId: String,
    state: String,
  ): JSONObject? =
    NativePush.request(
      context,
      config,
      "receipt",
      JSONObject().put("intentId", intentId).put("state", state),
    )

  override fun doWork(): Result {
    val context = applicationContext
    val config = NativePush.binding(context) ?: return Result.success()
    if (!config.optBoolean("enabled")) return Result.success()
    val intentId = inputData.getString("intent")
    return try {
      val messaging = if (intentId == null) {
        NativePush.firebase(context)
      } else {
        null
      }
      when {
        intentId == null -> {
          if (messaging == null) return Result.success()
          if (!NativePush.ready(context)) return Result.success()
          // Waits up to 15 seconds; a timeout or failure throws and lands in the retry branch
          // below.
          val token = Tasks.await(messaging.token, 15, TimeUnit.SECONDS)
          val response = NativePush.request(
            context,
            config,
            "register",
            JSONObject()
              .put("requestId", id.toString())
              .put("channel", "fcm")
              .put("permission", "granted")
              .put("token", token),
          )
          if (response?.optBoolean("ok") == true) {
            NativePush.replace(context, config, response)
          }
        }
        NativePush.ready(context) -> {
          val accepted = receipt(context, config, intentId, "received")
          // A refusal from the server is retried only on the first run. On later runs a refusal
          // ends successfully without display.
          if (accepted != null && !accepted.optBoolean("displayAllowed") && runAttemptCount == 0) {
            return Result.retry()
          }
          if (accepted?.optBoolean("displayAllowed") == true &&
            NativePush.display(context, config, intentId, accepted.getJSONObject("payload"))
          ) {
            receipt(context, config, intentId, "displayed")
          }
        }
      }
      Result.success()
    } catch (e: Exception) {
      // Attempts 0 to 2 retry; a failing fourth run fails the work.
      if (runAttemptCount < 3) Result.retry() else Result.failure()
    }
  }
}
