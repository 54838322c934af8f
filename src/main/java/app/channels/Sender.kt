/*
 * Contract for a waiting sender: tryResume attempts to take an element, completeSend finishes the
 * send, and result reports the outcome.
 */
package app.channels

import kotlinx.coroutines.internal.b0_2
import kotlinx.coroutines.internal.o_2

internal interface Sender<E> {
    fun tryResume(element: E, otherOp: o_2.b_2?): b0_2?
    fun completeSend(element: E)
    val result: Any
}
