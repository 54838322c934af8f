/*
 * Keeps at most one pending element. A new offer goes straight to a waiting party when nothing is
 * stored; otherwise it overwrites the stored value. One ReentrantLock guards value: offerInternal,
 * enqueueReceive, pollValue, isBufferEmpty and describeState each work on it while holding the
 * lock. The overwritten element goes to the undelivered-element callback through exchangeValue,
 * which is only called under the lock.
 */
package app.channels

import kotlinx.coroutines.internal.j0_2
import kotlinx.coroutines.internal.v_2
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal open class ConflatedChannel<E>(
    onUndeliveredElement: ((E) -> Unit)?
) : AbstractChannel<E>(onUndeliveredElement) {

    private val lock = ReentrantLock()
    /**
     * EMPTY marks that nothing is stored; a null element is a stored value, not emptiness.
     */
    private var value: Any? = ChannelSentinels.EMPTY

    // Stores the new value; the replaced one goes to the undelivered-element handler, whose failure is returned.
    private fun exchangeValue(new: Any?): j0_2? {
        val current = value
        var handler: j0_2? = null

        // Only a value that is actually being replaced goes to the handler; storing into an empty
        // slot reports nothing.
        if (current !== ChannelSentinels.EMPTY) {
            onUndeliveredElement?.let { elementHandler ->
                handler = v_2.d(elementHandler, current)
            }
        }

        value = new
        return handler
    }

    protected override fun describeState(): String = lock.withLock {
        val size = value
        "(value=$size)"
    }

    // Hands the element to a waiting receiver when nothing is stored, otherwise replaces the stored value.
    protected override fun offerInternal(element: E): Any {
        val resultSender: Sender<E>? = lock.withLock {
            val closed = closedForSend
            if (closed != null) return closed
            // Waiting parties are only looked for when nothing is stored; with a value present,
            // the new element simply replaces it.
            if (value === ChannelSentinels.EMPTY) {
                while (true) {
                    val receiver = takeFirstSender() ?: break
                    if (receiver is Closed<*>) return receiver
                    // A null from tryResume means this waiter could not take the element, so the
                    // loop tries the next one; it stops when takeFirstSender returns null.
                    if (receiver.tryResume(element, null) != null) return@withLock receiver
                }
            }
            // A handler failure is thrown while the lock is still held, after the new value has
            // already been stored.
            exchangeValue(element)?.let { throw it }
            null
        }

        if (resultSender == null) return ChannelSentinels.OFFER_SUCCESS

        // completeSend runs only after the lock is released.
        resultSender.completeSend(element)
        return resultSender.result
    }

    protected override fun enqueueReceive(receive: SendOp<in E>): Boolean = lock.withLock {
        super.enqueueReceive(receive)
    }

    protected final override val isBufferEmpty: Boolean get() = lock.withLock { value === ChannelSentinels.EMPTY }

    protected final override val hasNoBuffer: Boolean get() = false
    protected override fun pollValue(): Any = lock.withLock {
        val storage = value
        // When empty, a closed marker takes priority over NULL_VALUE, so a receiver sees closure
        // only after the last stored value has been taken.
        if (storage === ChannelSentinels.EMPTY) return closedForSend ?: ChannelSentinels.NULL_VALUE
        value = ChannelSentinels.EMPTY
        return storage
    }
}
