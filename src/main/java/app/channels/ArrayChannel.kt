/*
 * Channel variant whose offer first calls the base offerInternal and, when that reports failure,
 * passes the element to sendBuffered, looping until the element is placed or a closed marker comes
 * back.
 */
package app.channels

internal open class ArrayChannel<E>(
    onUndeliveredElement: ((E) -> Unit)?
) : AbstractChannel<E>(onUndeliveredElement) {
    protected override fun offerInternal(element: E): Any {
        while (true) {
            val result = super.offerInternal(element)
            return when {
                result === ChannelSentinels.OFFER_SUCCESS -> ChannelSentinels.OFFER_SUCCESS
                result === ChannelSentinels.OFFER_FAILED -> {
                    // A null from sendBuffered counts as success; a Closed result ends the offer,
                    // and any other sender makes the loop retry the base offer.
                    val sender = sendBuffered(element) ?: return ChannelSentinels.OFFER_SUCCESS
                    if (sender is Closed<*>) return sender
                    continue
                }
                result is Closed<*> -> result
                else -> error("Invalid offerInternal result $result")
            }
        }
    }

    protected final override val hasNoBuffer: kotlin.Boolean get() = true
    protected final override val isBufferEmpty: kotlin.Boolean get() = true
}
