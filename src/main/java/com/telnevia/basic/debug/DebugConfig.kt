package com.telnevia.basic.debug

/**
 * The internal-functions screen's name for [DebugSettings].
 */
typealias DebugConfig = DebugSettings
