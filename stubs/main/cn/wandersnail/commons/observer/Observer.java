// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.observer;

/**
 * An observer registered with an {@link Observable}; its methods are called by name and
 * parameter types.
 */
public interface Observer {
    /**
     * A change with one value of any type.
     */
    default void onChanged(Object o) {
    }
}
