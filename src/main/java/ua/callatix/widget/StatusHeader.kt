/*
 * A custom header layout with the title and queue text on the left and the countdown caption and
 * value on the right. Each row is aligned on a shared baseline. When the two columns do not fit
 * side by side, the countdown moves below the queue text. `onMeasure` decides `stacked` and
 * computes both baselines into fields, so `onLayout` depends on a measure pass having run first.
 */
package ua.callatix.widget

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlin.math.max

class StatusHeader(context: Context,queue:String?,timer:String,colors:Palette) : ViewGroup(context) {
    private val title=label("Світло",22f,colors.accent,"app_title"); private val queueText=label(queue?.let{"Черга $it"}?:"Чергу не визначено",14f,colors.muted,"header_queue")
    /**
     * A timer such as "До відключення 2 год" splits into the caption "До відключення" and the
     * value "2 год". Any other text becomes the whole caption, and the value is left empty.
     */
    private val prefix=listOf("До відключення","До відновлення").firstOrNull(timer::startsWith); private val caption=label(prefix ?: timer,13f,colors.muted,"countdown_label")
    private val value=label(if(prefix==null)"" else timer.removePrefix(prefix).trim(),13f,colors.muted,"current_countdown"); private var stacked=false; private var baseline1=0; private var baseline2=0; private val gap=(12*resources.displayMetrics.density).toInt()
    /**
     * The value view's accessibility text is always the full timer string, even when the visible
     * value is empty.
     */
    init{value.contentDescription=timer;setPadding(0,0,0,(24*resources.displayMetrics.density).toInt())}
    /**
     * Each label adds itself as a child when created, so the field order sets the child order.
     */
    private fun label(value:String,size:Float,color:Int,viewTag:String)=TextView(context).apply{text=value;setTextSize(size);setTextColor(color);tag=viewTag;includeFontPadding=true;typeface=Typeface.create("sans-serif-medium",Typeface.NORMAL);addView(this)}
    override fun onMeasure(w:Int,h:Int){val width=MeasureSpec.getSize(w);listOf(title,queueText,caption,value).forEach{it.measure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED))}
        // Example: columns 140 px and 150 px wide with a 24 px gap need 314 px, so in a 300 px
        // width the layout stacks.
        stacked=maxOf(title.measuredWidth,queueText.measuredWidth)+gap+maxOf(caption.measuredWidth,value.measuredWidth)>width
        // Each row baseline sits at the larger ascent of its views. The second row starts after
        // the first row's larger descent plus 2dp.
        baseline1=max(title.baseline,if(stacked)0 else caption.baseline);baseline2=baseline1+max(title.measuredHeight-title.baseline,if(stacked)0 else caption.measuredHeight-caption.baseline)+(2*resources.displayMetrics.density).toInt()+max(queueText.baseline,if(stacked)0 else value.baseline)
        var total=baseline2+max(queueText.measuredHeight-queueText.baseline,if(stacked)0 else value.measuredHeight-value.baseline);if(stacked)total+=gap+caption.measuredHeight+value.measuredHeight;setMeasuredDimension(width,resolveSize(total+paddingBottom,h))}
    private fun place(view:View,x:Int,y:Int)=view.layout(x,y,x+view.measuredWidth,y+view.measuredHeight)
    /**
     * Side by side, the caption and value are right-aligned to the view width on the same
     * baselines as the title and queue text.
     */
    override fun onLayout(changed:Boolean,l:Int,t:Int,r:Int,b:Int){place(title,0,baseline1-title.baseline);place(queueText,0,baseline2-queueText.baseline);if(stacked){place(caption,0,queueText.bottom+gap);place(value,0,caption.bottom)}else{place(caption,width-caption.measuredWidth,baseline1-caption.baseline);place(value,width-value.measuredWidth,baseline2-value.baseline)}}
}
