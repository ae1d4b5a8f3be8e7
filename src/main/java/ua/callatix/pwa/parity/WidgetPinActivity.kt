/*
 * Handles callatix-widget view links that pin home-screen widgets. The pick path shows
 * WidgetPickerDialog, and the chosen widget's pin intent is then started. Any other path must name
 * a known widget, and its pin request waits for window focus. request checks access, takes a lease
 * from the kind's WidgetPinGate and asks the launcher to pin, with a callback to
 * PinResultReceiver. A pause or focus loss after that counts as the launcher dialog, and the
 * return from it releases every gate and finishes.
 */
package ua.callatix.pwa.parity

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast

import ua.callatix.widget.WidgetPinGate

// Entry point for `callatix-widget://pin/<kind>` and `callatix-widget://pin/pick`
// view intents.
class WidgetPinActivity : Activity() {
  /**
   * Set once a pin request is sent; only after that do a pause or focus loss set left, and then
   * the next resume or focus gain ends the activity.
   */
  private var waiting = false
  private var left = false
  /**
   * Held from onCreate until the window first gains focus, and cleared before use so the request
   * runs once.
   */
  private var pendingKind: String? = null
  private var picker: WidgetPickerDialog? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val uri = intent.data
    if (intent.action != Intent.ACTION_VIEW || uri == null || uri.scheme != "callatix-widget" ||
      uri.host != "pin"
    ) {
      finish(); return
    }
    val kind = uri.path?.removePrefix("/") ?: run { finish(); return }
    if (kind == "pick") {
      picker = WidgetPickerDialog(
        this,
        uri.getQueryParameter("theme") == "light",
        savedInstanceState?.getString("widget-picker-choice"),
        { choice ->
          startActivity(choice.pinIntent(this, uri.getQueryParameter("theme") == "light"))
          finish()
        },
        { finish() },
      ).also { it.show() }
      return
    }
    if (WidgetChoice.find(kind) == null) { finish(); return }
    // Launchers without pin support get manual instructions instead.
    val awm = AppWidgetManager.getInstance(this)
    if (!awm.isRequestPinAppWidgetSupported) {
      message("Затисніть порожнє місце на головному екрані → Віджети → Світло → оберіть потрібний розмір."); finish(); return
    }
    // An activity recreated with saved state finishes instead of requesting again.
    if (savedInstanceState == null) pendingKind = kind else finish()
  }

  override fun onDestroy() {
    picker?.dismiss()
    picker = null
    super.onDestroy()
  }

  // Detects the return from the launcher's pin dialog: the activity pauses or
  // loses window focus while the dialog is shown.
  override fun onPause() {
    super.onPause()
    if (waiting) left = true
  }

  override fun onResume() {
    super.onResume()
    if (left) launcherReturned()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (!hasFocus) {
      if (waiting) left = true
      return
    }
    if (left) {
      launcherReturned()
      return
    }
    // The pin request is made once the window has focus.
    pendingKind?.let { kind ->
      pendingKind = null
      request(AppWidgetManager.getInstance(this), kind)
    }
  }

  private fun launcherReturned() {
    // Releases every gate once the launcher dialog has returned.
    linearGate.launcherReturned()
    dialGate.launcherReturned()
    smallGates.values.forEach(WidgetPinGate::launcherReturned)
    finish()
  }

  // Access is checked again at the moment the pin is requested.
  private fun request(awm: AppWidgetManager, kind: String) {
    if (isFinishing) return
    val choice = WidgetChoice.find(kind) ?: run { finish(); return }
    when (val decision = WidgetAccess.decision(this, choice)) {
      WidgetAccessDecision.ALLOWED -> Unit
      else -> {
        message(WidgetAccess.message(choice, decision))
        WidgetRefresh.request(this, true)
        finish()
        return
      }
    }
    val isLinear = kind == "detailed"
    val pinGate = gate(kind)
    // A null lease from the gate means no request is made and the activity ends.
    val lease = pinGate.begin(isLinear, SystemClock.elapsedRealtime()) ?: run {
      finish()
      return
    }
    // The launcher reports the pin result to PinResultReceiver.
    val component = choice.component(this)
    // The kind and lease in the data URI keep each callback intent distinct while request code 0
    // is shared; FLAG_MUTABLE lets the launcher add its result extras.
    val callback = PendingIntent.getBroadcast(
      this,
      0,
      Intent(this, PinResultReceiver::class.java)
        .setData(Uri.parse("callatix-widget://pinned/$kind/$lease"))
        .putExtra("kind", kind).putExtra("token", lease),
      PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE
    )
    waiting = true
    // A failed local preview leaves the provider's own preview in place.
    val preview = runCatching { HomeWidgets.preview(this, kind) }.getOrNull()
    val options = preview?.let { Bundle().apply { putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW, it) } }
    val requested = runCatching {
      awm.requestPinAppWidget(component, options, callback)
    }.getOrDefault(false)
    // A refused or throwing request finishes the lease at once.
    if (!requested) {
      pinGate.finish(isLinear, lease)
      message("Не вдалося додати віджет. Спробуйте ще раз."); finish(); return
    }
    window.decorView.postDelayed({
      // If the launcher never took the activity away within 2.5 seconds, the lease is finished
      // here.
      if (left) return@postDelayed
      // The launcher never took focus: end the request.
      pinGate.finish(isLinear, lease)
      finish()
    }, 2500L)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    picker?.save(outState)
    super.onSaveInstanceState(outState)
  }

  private fun message(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

  companion object {
    // The gates sit in the companion, so every instance of the activity shares them and they
    // outlive any single one.
    internal val linearGate = WidgetPinGate()
    internal val dialGate = WidgetPinGate()
    private val smallGates =
      CompactWidgets.Kind.entries.associate { it.key to WidgetPinGate() }

    // Compact kinds map to their own gate, dial maps to dialGate, and every other kind, such as
    // detailed, maps to linearGate.
    internal fun gate(kind: String): WidgetPinGate =
      smallGates[kind] ?: if (kind == "dial") dialGate else linearGate
  }
}
