// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.poster;

/**
 * The thread an observer method or a posted task runs on.
 */
public enum ThreadMode {
    /** The thread of the caller. */
    POSTING,
    /** The main thread, through a main-thread Handler. */
    MAIN,
    /** A thread of the dispatcher's executor. */
    BACKGROUND
}
