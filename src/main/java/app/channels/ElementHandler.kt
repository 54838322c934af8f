/*
 * Single-method callback applied to one element, returning an untyped result.
 */
package app.channels

internal fun interface ElementHandler<E> {
    fun invoke(element: E): Any?
}
