/*
 * Throwable pairing an integer code with a message that defaults to empty.
 */
package com.telnevia.data.exception

class OperationException @JvmOverloads constructor(val code: Int, val msg: String = "") : Throwable(msg)
