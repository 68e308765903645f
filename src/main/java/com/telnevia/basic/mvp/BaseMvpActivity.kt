/*
 * Binds a presenter to the activity lifecycle: the presenter comes from createPresenter while the
 * object is being constructed, and onCreate hands it the activity lifecycle together with the
 * policy from getAttachPolicy, which subclasses may override.
 */
package com.telnevia.basic.mvp

import android.os.Bundle
import com.telnevia.basic.ui.activity.BaseActivity

abstract class BaseMvpActivity<V : IView, P : IPresenter<V>> : BaseActivity(){
    /**
     * 当前presenter
     */
    val presenter: P = createPresenter()

    /**
     * 创建presenter
     */
    protected abstract fun createPresenter(): P

    /**
     * 返回presenter的依附策略，默认是onCreate与onDestroy
     */
    protected open fun getAttachPolicy(): IPresenter.AttachPolicy {
        return IPresenter.AttachPolicy.ONCREATE_ONDESTROY
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.bindLifecycle(lifecycle, getAttachPolicy())
    }
}
