/*
 * Carries a line's id, label, optional group and a JSON object for each kind.
 */
package ua.callatix.widget.next

import org.json.JSONObject

data class Line(val id: String, val label: String, val group: String?, val categories: Map<Kind, JSONObject>)
