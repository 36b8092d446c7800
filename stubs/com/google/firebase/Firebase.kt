// In-memory stand-in for Firebase core: the Firebase receiver of the ktx extensions, and the queue that runs listeners.
package com.google.firebase

object Firebase

/**
 * Runs listener callbacks one at a time, outside every store lock, in the order they were posted.
 * A callback that writes again only queues the callbacks its write causes; they run after it returns,
 * on the thread that is already draining the queue, so no listener sees an older state after a newer one.
 */
internal object CallbackQueue {
    private val queue = ArrayDeque<() -> Unit>()
    private var draining = false

    fun post(callback: () -> Unit) {
        synchronized(this) {
            queue.addLast(callback)
            if (draining) return
            draining = true
        }
        while (true) {
            val next = synchronized(this) {
                queue.removeFirstOrNull() ?: run { draining = false; null }
            } ?: return
            try {
                next()
            } catch (t: Throwable) {
                synchronized(this) { draining = false }
                throw t
            }
        }
    }
}
