package com.bumptech.glide.util.n;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * 工厂池
 *
 * <P>此类提供了一组基于{@link Pools.SimplePool}或{@link Pools.SynchronizedPool}创建{@link Pools.Pool}实例的工厂方法，
 * 并且增强了{@link Pools.Pool}的一些功能：</P>
 * <ul><li>{@link Pools.Pool#acquire()}方法：若无可复用对象时则使用{@link d_2}提供的实例化功能返回；</li>
 *     <li>{@link Pools.Pool#release(Object)}方法：对象放回池中时调用{@link g_2#a(Object)}方法对对象的恢复操作。</li>
 * </ul>
 * <P>该类还会提供一些实用方法（{@link #a(int)} 或 {@link #b()}）来创建列表池。
 * 实现了{@link f_2}的对象可通过{@link f_2#a()}返回的{@link c_2}验证对象是否已被放回池</P>
 */
public final class a_2 {
    /**
     * Log tag for the verbose message written when the pool is empty and the factory creates a new
     * instance.
     */
    private static final String a = "FactoryPools";

    /**
     * 列表池的默认容量：20
     */
    private static final int b = 20;

    /**
     * 默认的参数重置器
     */
    private static final g_2<Object> c =
            new g_2<Object>() {
                @Override
                public void a(@NonNull Object object) {
                    // Do nothing.
                }
            };

    private a_2() {
    }

    /**
     * 创建线程安全的列表池，列表放回池时会被清空
     *
     * @param size 池容量
     * @param <T>  列表元素类型
     * @return 列表池
     */
    @NonNull
    public static <T> Pools.Pool<List<T>> a(final int size) {
        // Lists are cleared on release, so every acquired list starts empty.
        return a(
                new Pools.SynchronizedPool<List<T>>(size),
                new d_2<List<T>>() {
                    @NonNull
                    @Override
                    public List<T> a() {
                        return new ArrayList<>();
                    }
                },
                new g_2<List<T>>() {
                    @Override
                    public void a(@NonNull List<T> object) {
                        object.clear();
                    }
                }
        );
    }

    /**
     * 创建线程不安全的工厂池
     *
     * @param size    池容量
     * @param factory 实例工厂
     * @param <T>     参数类型
     * @return 工厂池
     */
    @NonNull
    public static <T extends f_2> Pools.Pool<T> a(int size,
                                                  @NonNull d_2<T> factory) {
        // SimplePool is not synchronized, so this pool must only be used from one thread. Use
        // b(int, d_2) for shared access.
        return a(new Pools.SimplePool<T>(size), factory);
    }

    /**
     * 创建工厂池
     *
     * @param pool    池实例
     * @param factory 实例工厂
     * @param <T>     参数类型
     * @return 工厂池
     */
    @NonNull
    private static <T extends f_2> Pools.Pool<T> a(@NonNull Pools.Pool<T> pool,
                                                   @NonNull d_2<T> factory) {
        // Without a resetter, released objects keep their fields. The pooled type must tolerate
        // reuse as it is, and only its c_2 marker is updated.
        return a(pool, factory, a_2.<T>a());
    }

    /**
     * 创建代理池
     *
     * @param pool     池实例
     * @param factory  实例工厂
     * @param resetter 重置器
     * @param <T>      参数类型
     * @return 代理池
     */
    @NonNull
    private static <T> Pools.Pool<T> a(@NonNull Pools.Pool<T> pool,
                                       @NonNull d_2<T> factory,
                                       @NonNull g_2<T> resetter) {
        return new e_2<>(pool, factory, resetter);
    }

    //返回默认的重置器
    @NonNull
    private static <T> g_2<T> a() {
        // The shared resetter ignores its argument, so one instance can be cast to any T.
        return (g_2<T>) c;
    }

    //创建默认容量的线程安全列表池
    @NonNull
    public static <T> Pools.Pool<List<T>> b() {
        return a(b);
    }

    //创建线程安全的工厂池
    @NonNull
    public static <T extends f_2> Pools.Pool<T> b(int size,
                                                  @NonNull d_2<T> factory) {
        // Same as a(int, d_2), but backed by a SynchronizedPool, so it can be acquired and
        // released from several threads.
        return a(new Pools.SynchronizedPool<T>(size), factory);
    }

    /**
     * A factory interface for creating objects.
     *
     * @param <T> The type of object that will be created.
     */
    public interface d_2<T> {
        /**
         * Create a new instance.
         */
        T a();
    }

    /**
     * 可被池化的对象，借助{@link c_2}检测是否被重复使用或重复放回
     */
    public interface f_2 {
        /**
         * Return the {@link c_2} of this object.
         */
        @NonNull
        c_2 a();
    }

    /**
     * An interface to reset objects that are returned to a {@link Pools.Pool}.
     *
     * @param <T> The type of the object that needs reset before reuse.
     */
    public interface g_2<T> {
        /**
         * Reset state and fields in the object.
         */
        void a(@NonNull T object);
    }

    //对对象的生命周期做监控
    private static final class e_2<T> implements Pools.Pool<T> {
        /**
         * The wrapped pool that actually stores idle instances. The factory and resetter below add
         * behaviour around it.
         */
        private final Pools.Pool<T> c;
        private final d_2<T> a;
        private final g_2<T> b;

        e_2(@NonNull Pools.Pool<T> pool,
            @NonNull d_2<T> factory,
            @NonNull g_2<T> resetter) {
            this.c = pool;
            this.a = factory;
            this.b = resetter;
        }

        /**
         * 获取一个实例对象，包括：
         * <ol><li>池中无可复用对象时通过工厂创建新实例</li>
         *     <li>在对象实现了{@link f_2}接口时对{@link c_2}的使用状态复位</li>
         * </ol>
         */
        @Override
        @SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
        public T acquire() {
            // A null result means the wrapped pool is empty, so the factory creates a new
            // instance. The pool never grows beyond its capacity this way.
            T result = c.acquire();
            if (result == null) {
                result = a.a();
                if (Log.isLoggable(a_2.a, Log.VERBOSE)) {
                    Log.v(a_2.a, "Created new " + result.getClass());
                }
            }
            // Clear the released mark so that the c_2 check does not throw for an object that is
            // in use again.
            if (result instanceof f_2) {
                ((f_2) result).a().a(false);
            }
            return result;
        }

        /**
         * 放回一个实例对象做复用，包含：
         * <ol>
         * <li>在对象实现了{@link f_2}接口时将{@link c_2}标记为已放回
         * <li>使用重置器恢复对象状态
         * <li>交由被代理的池存放，返回其结果
         * </ol>
         */
        @Override
        @SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
        public boolean release(@NonNull T instance) {
            // The object is marked released even if the wrapped pool is full and rejects it below.
            if (instance instanceof f_2) {
                ((f_2) instance).a().a(true);
            }
            // Reset happens before the object is handed to the pool, so another thread cannot
            // acquire it while it is half reset.
            b.a(instance);
            // Returns the wrapped pool's answer. A false result means the instance was dropped,
            // not stored.
            return c.release(instance);
        }
    }
}
