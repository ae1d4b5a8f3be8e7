/*
 * Text watcher that refilters a list of items as the user types. It publishes the matches both to
 * a shared reference and, as labels, to the adapter.
 */
package ua.callatix.widget

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

internal class ChooseTextWatcher<T>(
  private val filtered: Ref.ObjectRef<List<T>>,
  private val items: List<T>,
  private val adapter: ChooseAdapter,
  private val label: (T) -> String,
) : TextWatcher {
  override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit

  override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
    val query = value.toString()
    // Matches a case-insensitive substring of the label, so an empty query keeps every item.
    filtered.element = items.filter { label(it).contains(query, ignoreCase = true) }
    adapter.clear()
    adapter.addAll(filtered.element.map(label))
    adapter.notifyDataSetChanged()
  }

  override fun afterTextChanged(value: Editable?) = Unit
}
