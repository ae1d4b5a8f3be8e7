/*
 * Draws one selectable option tile for a settings choice, with `kind` choosing the family
 * ("theme", "time", or any other value for a power glyph) and `second` choosing which of its two
 * variants. The tooltip and content description are set once in init from the same two inputs.
 * `onDraw` reads `isSelected` on every pass to pick accent or muted ink and a tinted, outlined
 * background or a plain one. The accessibility node presents the tile as a checkable radio button.
 * All text goes through `drawValue`, which caps the text size.
 */
package ua.callatix.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.graphics.ColorUtils
import kotlin.math.PI
import kotlin.math.min

class AppearanceOption(
  context: Context,
  private val kind: String,
  private val second: Boolean,
  private val colors: Palette,
) : View(context) {
  /**
   * One Paint is shared by every draw step, and its settings carry over between them, so each
   * branch resets style, colour and text size before use.
   */
  private val p = Paint(Paint.ANTI_ALIAS_FLAG)

  init {
    isFocusable = true
    this.isClickable = true
    minimumHeight = dp(56)
    tooltipText = if (kind == "theme") {
      if (second) "Світла тема" else "Темна тема"
    } else if (kind == "time") {
      if (second) "Початок і кінець" else "Лише початок"
    } else if (second) "Лампочки" else "Блискавки"
    contentDescription = tooltipText
  }

  private fun dp(n: Int): Int = (n * resources.displayMetrics.density).toInt()

  /**
   * Asks for 90 dp wide, and 64 dp tall for theme tiles (icon above label) or 56 dp otherwise.
   * `resolveSize` lets an EXACTLY parent spec win and caps at an AT_MOST size.
   */
  override fun onMeasure(w: Int, h: Int) {
    setMeasuredDimension(
      resolveSize(dp(90), w),
      resolveSize(if (kind == "theme") dp(64) else dp(56), h),
    )
  }

  override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(info)
    info.className = "android.widget.RadioButton"
    info.isCheckable = true
    info.isChecked = isSelected
  }

  override fun onDraw(c: Canvas) {
    val d = resources.displayMetrics.density
    val ink = if (isSelected) colors.accent else colors.muted
    // The bounds are inset 1 dp on each side so the 1 dp selection stroke, which is centred on the
    // edge, is not clipped by the view bounds.
    val bounds = RectF(d, d, width - d, height - d)
    p.style = Paint.Style.FILL
    // A selected tile fills with the track colour blended 16% toward the accent colour.
    p.color = if (isSelected) ColorUtils.blendARGB(colors.track, colors.accent, .16f) else colors.background
    c.drawRoundRect(bounds, 10 * d, 10 * d, p)
    if (isSelected) {
      p.style = Paint.Style.STROKE
      p.strokeWidth = d
      p.color = colors.accent
      c.drawRoundRect(bounds, 10 * d, 10 * d, p)
    }
    val x = width / 2f; val y = height / 2f
    p.style = Paint.Style.FILL; p.color = ink; p.textAlign = Paint.Align.CENTER
    p.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    if (kind == "theme") {
      if (second) {
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.5f * d
        // The sun sits 11 dp above centre, leaving room for the label centred at y + 13 dp.
        val cy = y - 11 * d
        c.drawCircle(x, cy, 4 * d, p)
        // Eight rays at 45° steps run from radius 6 dp to 9 dp, just clear of the 4 dp circle. For
        // example, i = 2 gives a = π/2, a ray pointing straight down because canvas y grows
        // downward.
        repeat(8) { i -> val a = i * PI / 4; c.drawLine(x + (kotlin.math.cos(a) * 6 * d).toFloat(), cy + (kotlin.math.sin(a) * 6 * d).toFloat(), x + (kotlin.math.cos(a) * 9 * d).toFloat(), cy + (kotlin.math.sin(a) * 9 * d).toFloat(), p) }
      } else {
        // The drawable is mutated before tinting so the tint does not spread to other users of its
        // shared state. It gets a 24 dp square from y − 23 dp to y + 1 dp, above the label.
        resources.getDrawable(R.drawable.ic_theme_moon, null).mutate().apply { setTint(ink); setBounds((x - 12 * d).toInt(), (y - 23 * d).toInt(), (x + 12 * d).toInt(), (y + d).toInt()) }.draw(c)
      }
      // The style goes back to FILL because the sun branch left it as STROKE. The return skips the
      // power glyph.
      p.style = Paint.Style.FILL; drawValue(this, d, c, x, if (second) "Світла" else "Темна", y + 13 * d, 13f, 18f); return
    }
    // The two-line variant puts the start and end times 10 dp above and 12 dp below centre. The
    // one-line variant centres a single time.
    if (kind == "time") { if (second) { drawValue(this, d, c, x, "13:00", y - 10 * d, 15f, 20f); drawValue(this, d, c, x, "14:00", y + 12 * d, 15f, 20f) } else drawValue(this, d, c, x, "13:00", y, 15f, 20f); return }
    // Any kind other than "theme" or "time" ends here, drawing a 24 dp glyph in the current ink.
    PowerGlyph.draw(c, x, y, 24 * d, ink, false, second)
  }

  private fun drawValue(option: AppearanceOption, density: Float, canvas: Canvas, x: Float, text: String, y: Float, sp: Float, maxDp: Float) {
    // Converts sp to pixels, which includes font scale, then caps the result at maxDp. For
    // example, 15 sp at density 2 and font scale 2.0 gives 60 px, which is capped to 20 × 2 = 40
    // px.
    option.p.textSize = min(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, option.resources.displayMetrics), maxDp * density)
    // Shifts the baseline by half of ascent plus descent so the text is vertically centred on y.
    canvas.drawText(text, x, y - (option.p.ascent() + option.p.descent()) / 2, option.p)
  }
}
