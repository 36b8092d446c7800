/*
 * A callback with no effect, for callers that need one.
 */
package com.example.ui.chat

internal object NoOpAction : Function0<Unit> {
    override fun invoke() {
    }
}
