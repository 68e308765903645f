package com.telnevia.basic.mvp

/**
 * The view side of a presenter: a screen, fragment or dialog.
 */
interface IView {
    fun showLoading()

    fun hideLoading()
}
