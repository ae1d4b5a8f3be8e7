/*
 * Draws a small stroked icon, scaled to a 28-unit grid over the smaller side of the view. It is
 * either a sun (a circle with eight rays) or a clock face with two hands. The view is hidden from
 * accessibility services, so it adds nothing to spoken output.
 */
package ua.callatix.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class SummaryIconView(context:Context,private val sun:Boolean,color:Int):View(context) {
    private val paint=Paint(Paint.ANTI_ALIAS_FLAG).apply{this.color=color;style=Paint.Style.STROKE;strokeWidth=1.6f*resources.displayMetrics.density;strokeCap=Paint.Cap.ROUND}
    init{importantForAccessibility=IMPORTANT_FOR_ACCESSIBILITY_NO}
    override fun onDraw(canvas:Canvas){super.onDraw(canvas);val cx=width/2f;val cy=height/2f;val u=minOf(width,height)/28f
        // Rays are 45° apart and run from radius 7u to 9u. In a 56 px view, u is 2, so the circle
        // radius is 8 px and each ray spans 14 to 18 px.
        if(sun){canvas.drawCircle(cx,cy,4f*u,paint);repeat(8){val a=it*PI/4;val c=cos(a).toFloat();val s=sin(a).toFloat();canvas.drawLine(cx+c*7f*u,cy+s*7f*u,cx+c*9f*u,cy+s*9f*u,paint)}}
        else{canvas.drawCircle(cx,cy,8f*u,paint);canvas.drawLine(cx,cy,cx,cy-4f*u,paint);canvas.drawLine(cx,cy,cx+3f*u,cy+2f*u,paint)}}}
