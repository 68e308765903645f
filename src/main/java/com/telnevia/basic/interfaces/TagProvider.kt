package com.telnevia.basic.interfaces

/**
 * 针对需要类有别于其它继承此接口提供 tag
 */
interface TagProvider {
    /**
     * 日志 tag
     */
    fun logTag(): String {
        // Uses the runtime class, so each implementer gets its own name.
        return javaClass.simpleName
    }

    /**
     * The same tag for callers that build it themselves.
     */
    object TagHelper {
        fun getSimpleTag(any: Any): String = any.javaClass.simpleName
    }
}
