/*
 * ArrayAdapter of string choices that restyles each row with the activity's colours and a 48 dp
 * minimum height.
 */
package ua.callatix.widget

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

internal class ChooseAdapter(
  private val activity: MainActivity,
  items: List<String>,
) : ArrayAdapter<String>(
  activity,
  android.R.layout.simple_list_item_1,
  items,
) {
  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
    super.getView(position, convertView, parent).also { view ->
      (view as TextView).apply {
        setTextColor(activity.colors.ink)
        setBackgroundColor(activity.colors.surface)
        minHeight = activity.dp(48)
      }
    }
}
