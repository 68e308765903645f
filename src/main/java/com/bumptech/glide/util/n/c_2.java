/*
 * Tracks whether a pooled object is currently released, so that a() can throw when a released
 * object is still in use. b() chooses between two subclasses by the constant debug switch: a
 * volatile boolean flag, or a stored exception whose stack trace records where the release
 * happened and becomes the cause of the thrown IllegalStateException. The factory-pool wrapper
 * sets the state to false on acquire and to true on release.
 */
package com.bumptech.glide.util.n;

import androidx.annotation.NonNull;

/**
 * 用于检测{@link androidx.core.util.Pools.Pool#release(Object)}的使用
 */
public abstract class c_2 {
    /**
     * 调试开关：开启时会记录对象放回池的调用位置
     */
    private static final boolean a = false;

    /**
     * The private constructor leaves the nested subclasses as the only possible implementations.
     */
    private c_2() {
    }

    /**
     * 根据调试开关创建实例
     *
     * @return 用于检测对象是否已被放回池的实例
     */
    @NonNull
    public static c_2 b() {
        return a ? new b_2() : new c_3();
    }

    /**
     * 若对象已被放回池则抛出{@link IllegalStateException}
     */
    public abstract void a();

    /**
     * 设置对象是否已被放回池
     */
    abstract void a(boolean released);

    private static class b_2 extends c_2 {
        /**
         * 放回池时创建的异常，用于记录放回的调用位置；未放回时为null
         */
        private volatile RuntimeException b;

        b_2() {
            super();
        }

        @Override
        public void a() {
            if (b != null) {
                throw new IllegalStateException("Already released", b);
            }
        }

        @Override
        void a(boolean released) {
            b = released ? new RuntimeException("Released") : null;
        }
    }

    private static class c_3 extends c_2 {
        /**
         * 对象是否已被放回池
         */
        private volatile boolean b;

        @Override
        public void a() {
            if (b) {
                throw new IllegalStateException("Already released");
            }
        }

        @Override
        public void a(boolean released) {
            this.b = released;
        }
    }
}
