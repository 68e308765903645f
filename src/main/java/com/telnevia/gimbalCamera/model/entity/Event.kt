/*
 * Carries an action name with optional data, which is null when not given.
 */
package com.telnevia.gimbalCamera.model.entity

data class Event @JvmOverloads constructor(var action: String, var data: Any? = null)
