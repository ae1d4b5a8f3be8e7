package ua.callatix.widget

/** Надсилає запит до API оператора. */
internal interface OperatorTransport { fun request(parameters: Map<String, String>): String }
