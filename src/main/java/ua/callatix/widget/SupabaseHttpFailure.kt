/*
 * An `IOException` that carries an HTTP status and reports it as "HTTP <status>".
 */
package ua.callatix.widget

import java.io.IOException

class SupabaseHttpFailure(val status: Int) : IOException("HTTP $status")
