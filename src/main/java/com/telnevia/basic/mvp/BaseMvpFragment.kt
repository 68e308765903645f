/*
 * Base fragment that creates its presenter at construction, binds it in onCreate to the lifecycle
 * from requireLifecycle under the policy from getAttachPolicy, and inflates getLayoutId as its
 * view. It also caches findViewById results by id, and onDestroyView empties that cache so views
 * from a destroyed hierarchy are not handed out after the view is recreated.
 */
package com.telnevia.basic.mvp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

abstract class BaseMvpFragment<V : IView, P : IPresenter<V>> : Fragment() {
    /**
     * 当前presenter
     */
    protected val presenter: P = createPresenter()

    protected abstract fun createPresenter(): P

    /**
     * 获取布局Id
     */
    protected abstract fun getLayoutId(): Int

    /**
     * 绑定的生命周期
     */
    protected open fun requireLifecycle(): Lifecycle {
        return lifecycle
    }

    /**
     * 返回presenter的依附策略，默认是onCreate与onDestroy
     */
    protected open fun getAttachPolicy(): IPresenter.AttachPolicy {
        return IPresenter.AttachPolicy.ONCREATE_ONDESTROY
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.bindLifecycle(requireLifecycle(), getAttachPolicy())
    }


    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View?  = inflater.inflate(getLayoutId(), container, false)


    private var viewCache: HashMap<Int, View>? = null

    /**
     * Returns null while getView() is null unless the id was cached earlier; only non-null lookups
     * are stored, so a missing id is searched again on each call.
     */
    open fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
        return cache[id] ?: getView()?.findViewById<View>(id)?.also { cache[id] = it }
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

}
