/*
 * Signals setup data that could not be obtained, as an IOException.
 */
package ua.callatix.widget

import java.io.IOException

class SetupDataUnavailable(message: String) : IOException(message)
