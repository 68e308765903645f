package com.telnevia.basic.mvp;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;

/**
 * A Java interface, so that Kotlin presenters can read the view both as {@code view} and as
 * {@code getView()}.
 */
public interface IPresenter<V extends IView> extends DefaultLifecycleObserver {
    /**
     * When the presenter attaches to its view and detaches from it.
     */
    enum AttachPolicy {
        ONCREATE_ONDESTROY, ONSTART_ONSTOP, ONRESUME_ONPAUSE
    }

    void attachView();

    void detachView();

    V getView();

    boolean isAttached();

    void bindLifecycle(Lifecycle lifecycle, AttachPolicy policy);
}
