/*
 * An `IOException` that carries a `SourceFailure`, with its user text as the message.
 */
package ua.callatix.widget

import java.io.IOException

class SourceException(val failure: SourceFailure) : IOException(failure.messageText)
