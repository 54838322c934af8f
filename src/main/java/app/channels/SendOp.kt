/*
 * Base for a pending send: result is OFFER_SUCCESS unless a subclass overrides it, and subclasses
 * must define completeClosed.
 */
package app.channels

import kotlinx.coroutines.internal.b0_2
import kotlinx.coroutines.internal.o_2

internal abstract class SendOp<E> : o_2(), Sender<E> {
    override val result: b0_2 get() = ChannelSentinels.OFFER_SUCCESS
    abstract fun completeClosed(closed: Closed<*>): Unit
}
