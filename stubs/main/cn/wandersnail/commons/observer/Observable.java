// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.observer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import cn.wandersnail.commons.poster.MethodInfo;
import cn.wandersnail.commons.poster.PosterDispatcher;

/**
 * Keeps registered observers and notifies them: each observer's public method with the name and
 * parameter types that a {@link MethodInfo} gives is called on the thread its
 * {@link cn.wandersnail.commons.poster.RunOn} asks for.
 */
public class Observable {
    private final PosterDispatcher posterDispatcher;
    private final boolean observeAnnotationRequired;
    private final List<Observer> observers = new ArrayList<>();

    public Observable(PosterDispatcher posterDispatcher, boolean observeAnnotationRequired) {
        this.posterDispatcher = posterDispatcher;
        this.observeAnnotationRequired = observeAnnotationRequired;
    }

    public PosterDispatcher getPosterDispatcher() {
        return posterDispatcher;
    }

    public void registerObserver(Observer observer) {
        if (observer == null) {
            return;
        }
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void unregisterObserver(Observer observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public boolean isRegistered(Observer observer) {
        synchronized (observers) {
            return observers.contains(observer);
        }
    }

    public void unregisterAll() {
        synchronized (observers) {
            observers.clear();
        }
    }

    public void notifyObservers(MethodInfo info) {
        List<Observer> snapshot;
        synchronized (observers) {
            snapshot = new ArrayList<>(observers);
        }
        Class<?>[] types = info.getParameterTypes();
        Object[] values = info.getParameterValues();
        for (Observer observer : snapshot) {
            Method method = findMethod(observer.getClass(), info.getName(), types);
            if (method == null) {
                continue;
            }
            posterDispatcher.post(method, () -> {
                // An observer unregistered after the post is no longer called.
                if (!isRegistered(observer)) {
                    return;
                }
                try {
                    method.invoke(observer, values);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    private Method findMethod(Class<?> cls, String name, Class<?>[] types) {
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(name) || method.isBridge() || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != types.length || !accepts(params, types)) {
                continue;
            }
            if (observeAnnotationRequired && method.getAnnotation(Observe.class) == null) {
                continue;
            }
            method.setAccessible(true);
            return method;
        }
        return null;
    }

    private static boolean accepts(Class<?>[] params, Class<?>[] types) {
        for (int i = 0; i < params.length; i++) {
            Class<?> type = types[i];
            if (type == null) {
                // An untyped argument fits any object parameter.
                if (params[i].isPrimitive()) {
                    return false;
                }
            } else if (params[i] != type && !(!params[i].isPrimitive() && params[i].isAssignableFrom(type))) {
                return false;
            }
        }
        return true;
    }
}
