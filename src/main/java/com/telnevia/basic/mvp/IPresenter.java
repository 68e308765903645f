package com.telnevia.basic.mvp;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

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

    // The lifecycle callbacks, declared again without a body: a presenter that extends
    // BasePresenter and implements a contract's Presenter then inherits BasePresenter's alone, and
    // its overrides can call super.
    @Override
    void onCreate(@NonNull LifecycleOwner owner);

    @Override
    void onStart(@NonNull LifecycleOwner owner);

    @Override
    void onResume(@NonNull LifecycleOwner owner);

    @Override
    void onPause(@NonNull LifecycleOwner owner);

    @Override
    void onStop(@NonNull LifecycleOwner owner);

    @Override
    void onDestroy(@NonNull LifecycleOwner owner);
}
