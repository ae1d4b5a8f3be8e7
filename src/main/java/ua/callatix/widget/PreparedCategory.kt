/*
 * Holds one category's raw string alongside its CategorySnapshot, used as the values of
 * PreparedData.categories.
 */
package ua.callatix.widget

import ua.callatix.widget.core.CategorySnapshot

data class PreparedCategory(val raw: String, val snapshot: CategorySnapshot)
