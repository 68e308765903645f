/*
 * Presenter base that holds the view given at construction but exposes it through getView only
 * while attached. Attaching copies initialView into attachedView and calls onAttach; detaching
 * clears it, releases the model through destory and calls onDetach. Once bindLifecycle has run,
 * the lifecycle callbacks choose the attach and detach moments from the selected policy pair, and
 * the manual attachView and detachView calls no longer do anything.
 */
package com.telnevia.basic.mvp

import androidx.annotation.CallSuper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

open class BasePresenter<V : IView, M : IModel>(private val initialView: V?, protected val model: M?) : IPresenter<V> {
    private var attachedView: V? = null

    //假如没有依附策略，默认就用这个吧
    private var attachPolicy = IPresenter.AttachPolicy.ONCREATE_ONDESTROY

    /**
     * Set by bindLifecycle and never cleared; it marks that the lifecycle, not attachView or
     * detachView, now drives attaching.
     */
    private var attached = false

    private fun attach() {
        attachedView = initialView
        onAttach()
    }

    private fun destroy() {
        attachedView = null
        model?.destory()
        onDetach()
    }

    protected open fun onAttach() {}
    protected open fun onDetach() {}

    @CallSuper
    override fun attachView() {
        if (!attached) attach()
    }

    @CallSuper
    override fun detachView() {
        if (!attached) destroy()
    }

    /**
     * @return 当前绑定的View
     */
    override fun getView(): V? {
        return attachedView
    }

    /**
     * 当前Presenter是否绑定了View
     */
    override fun isAttached(): Boolean {
        // Follows attachedView, so a presenter built with a null initialView never reports itself
        // as attached.
        return attachedView != null
    }


    /**
     * 设置Presenter与View之间绑定的依附策略
     *
     * @param lifecycle  传入当前控制presenter的周期变化用于表现的View的lifecycle
     * @param policy  依附策略
     */
    override fun bindLifecycle(lifecycle: Lifecycle, policy: IPresenter.AttachPolicy) {
        attachPolicy = policy
        attached = true
        // An observer added after the lifecycle has moved on still receives the earlier events up
        // to the current state, so binding from inside onCreate still reaches the ON_CREATE
        // attach.
        lifecycle.addObserver(this)
    }

    @CallSuper
    override fun onCreate(owner: LifecycleOwner) {
        if (attachPolicy == IPresenter.AttachPolicy.ONCREATE_ONDESTROY) {
            attach()
        }
    }

    @CallSuper
    override fun onStart(owner: LifecycleOwner) {
        if (attachPolicy == IPresenter.AttachPolicy.ONSTART_ONSTOP) {
            attach()
        }
    }

    @CallSuper
    override fun onResume(owner: LifecycleOwner) {
        if (attachPolicy == IPresenter.AttachPolicy.ONRESUME_ONPAUSE) {
            attach()
        }
    }

    @CallSuper
    override fun onPause(owner: LifecycleOwner) {
        if (attachPolicy == IPresenter.AttachPolicy.ONRESUME_ONPAUSE) {
            destroy()
        }
    }

    @CallSuper
    override fun onStop(owner: LifecycleOwner) {
        if (attachPolicy == IPresenter.AttachPolicy.ONSTART_ONSTOP) {
            destroy()
        }
    }

    @CallSuper
    override fun onDestroy(owner: LifecycleOwner) {
        if (attachPolicy == IPresenter.AttachPolicy.ONCREATE_ONDESTROY) {
            destroy()
        }
    }
}
