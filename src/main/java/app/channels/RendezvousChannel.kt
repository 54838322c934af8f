/*
 * Channel variant with no buffer: both buffer flags report true, and all other behaviour comes
 * from AbstractChannel.
 */
package app.channels

internal open class RendezvousChannel<E>(
    onUndeliveredElement: ((E) -> Unit)?
) : AbstractChannel<E>(onUndeliveredElement) {
    protected final override val hasNoBuffer: Boolean get() = true
    protected final override val isBufferEmpty: Boolean get() = true
}
