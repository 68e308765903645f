/*
 * Runs gimbal requests one at a time. enqueue() keeps a queue ordered by priority, and advance()
 * pops its head into currentTask and sends it. A worker thread polls every 10 ms through
 * checkTimeout(), which either resends the task or reports a timeout and moves on. Every public
 * method and checkTimeout() lock on this object, so the queue, currentTask and tags all change
 * under one lock. The worker stops once currentTask is null, and enqueue() starts a new worker
 * when none is running.
 */
package com.telnevia.lib.gimbal.request

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.GimbalParam
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.transport.GimbalDevice

import java.util.concurrent.ExecutorService

class RequestProcessor(
    private val gimbal: Gimbal,
    private val executor: ExecutorService
) : Runnable {
    private val taskQueue = ArrayList<Request2>()
    /**
     * Holds tags registered by addIgnoredTag(). Each tag is used once, the next time advance()
     * finishes a task with that tag.
     */
    private val tags = ArrayList<String>()
    var currentTask: Request2? = null
        private set
    @Volatile
    private var running = false

    @Synchronized
    private fun checkTimeout() {
        val task = currentTask ?: return
        // Skips the task until both its start and send times are nonzero.
        if (task.startTime == 0L || task.sendTime == 0L) {
            return
        }
        // Example: with no configured timeout, a protocol type 2 task gets 600 ms. With a resend
        // interval of 200, an enabled task is resent at 250 ms and reported at 700 ms. A task that
        // is not enabled is reported as soon as the resend interval passes, before the window
        // ends.
        val timeout = when {
            gimbal.config.requestTimeoutMillis > 0 -> gimbal.config.requestTimeoutMillis
            task.device.properties.protocolType == 2 -> SHORT_TIMEOUT_MILLIS
            else -> LONG_TIMEOUT_MILLIS
        }
        // Within the timeout window the task is resent when allowed; otherwise it times out.
        if (System.currentTimeMillis() - task.startTime <= timeout) {
            if (System.currentTimeMillis() - task.sendTime <= gimbal.config.resendIntervalWhenTimeout) {
                return
            }
            if (task.enabled) {
                task.send()
                return
            }
        }
        notifyTimeout(task)
        advance(false, null)
    }

    private fun notifyTimeout(task: Request2) {
        // Builds a failed response, with type 1 for set requests and 2 for get requests. Modes 77,
        // 78 and 79 also carry the task's option, both as subId and in a GimbalParam with value 0.
        // cancelTasks() sends this same event, so a cancelled task looks the same as one that
        // timed out.
        val type = if (task.isSet) 1 else 2
        if (task.mode == 77 || task.mode == 79 || task.mode == 78) {
            val event = ResponseEvent(
                task.device,
                task.tag,
                task.mode,
                type,
                false,
                GimbalParam(task.option, 0)
            ).setSubId(task.option)
            event.description = "设备响应超时"
            gimbal.internalObservable.dispatchResponse(event)
        } else {
            val event = ResponseEvent(task.device, task.tag, task.mode, type, false)
            event.description = "设备响应超时"
            gimbal.internalObservable.dispatchResponse(event)
        }
    }

    @Synchronized
    fun enqueue(task: Request2?) {
        if (task == null) {
            return
        }

        // Inserts the task after the last queued task whose priority is at least its own. This
        // keeps higher priorities first and equal priorities in arrival order. Example: priorities
        // [5,5,3] with a new 4 give [5,5,4,3], while a new 9 matches nothing and goes to the
        // front.
        var insertIndex = -1
        val size = taskQueue.size
        for (i in 0 until size) {
            if (taskQueue[i].priority >= task.priority) {
                if (i < taskQueue.size - 1 && taskQueue[i + 1].priority < task.priority) {
                    insertIndex = i + 1
                    break
                }
                insertIndex = i + 1
            }
        }

        if (insertIndex == -1) {
            taskQueue.add(0, task)
        } else if (insertIndex >= taskQueue.size) {
            taskQueue.add(task)
        } else {
            taskQueue.add(insertIndex, task)
        }

        // run() clears running under this same lock, so a task added while the worker exits still
        // gets a new worker. A worker still running with no current task is about to exit, so the
        // task is started here and that worker keeps checking it.
        if (!running) {
            running = true
            advance(false, null)
            executor.execute(this)
        } else if (currentTask == null) {
            advance(false, null)
        }
    }

    @Synchronized
    fun cancelTasks(device: GimbalDevice?) {
        val iterator = taskQueue.iterator()
        while (iterator.hasNext()) {
            val task = iterator.next()
            if (device == null || device == task.device) {
                iterator.remove()
                notifyTimeout(task)
            }
        }
    }

    @Synchronized
    fun addIgnoredTag(tag: String) {
        if (!tags.contains(tag)) {
            tags.add(tag)
        }
    }

    @Synchronized
    fun advance(resend: Boolean, event: ResponseEvent?) {
        val previousTask = currentTask
        if (taskQueue.isEmpty()) {
            currentTask = null
            return
        }

        if (!resend) {
            val currentTask = currentTask
            // The first finish of a task with an ignored tag also drops every queued task with
            // that tag, reports each one, and clears the tag.
            if (currentTask != null && tags.contains(currentTask.tag)) {
                val iterator = taskQueue.iterator()
                while (iterator.hasNext()) {
                    val task = iterator.next()
                    if (task.tag == currentTask.tag) {
                        iterator.remove()
                        notifyTimeout(task)
                    }
                }
                tags.remove(currentTask.tag)
            }
        }

        if (taskQueue.isEmpty()) {
            currentTask = null
            return
        }

        val nextTask = taskQueue.removeAt(0)
        currentTask = nextTask
        // This is the same object as the task just finished, queued twice. It receives the given
        // event instead of being resent, and the next entry is taken.
        if (resend && nextTask == previousTask) {
            if (event != null) {
                gimbal.internalObservable.dispatchResponse(event)
            }
            advance(true, event)
            return
        }

        nextTask.markStart()
        nextTask.send()
    }

    override fun run() {
        try {
            while (true) {
                if (currentTask == null) {
                    synchronized(this) {
                        if (currentTask == null) {
                            running = false
                            return
                        }
                    }
                }
                checkTimeout()
                Thread.sleep(10)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            running = false
        }
    }

    companion object {
        const val SHORT_TIMEOUT_MILLIS = 600
        const val LONG_TIMEOUT_MILLIS = 3000
    }
}
