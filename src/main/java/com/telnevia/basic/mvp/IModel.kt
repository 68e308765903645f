package com.telnevia.basic.mvp

interface IModel {
    /**
     * Releases what the model holds; the presenter calls it when it detaches.
     */
    fun destory()
}
