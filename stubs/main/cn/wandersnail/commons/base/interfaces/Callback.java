// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.base.interfaces;

public interface Callback<T> {
    void onCallback(T value);
}
