/*
 * Declares a source whose elements are read through a ChannelIterator, so it works in for loops.
 */
package app.channels

public interface ChannelIterable<out E> {
    public operator fun iterator(): ChannelIterator<E>
}
