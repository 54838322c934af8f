/*
 * Base for a pending receive: subclasses implement tryResumeReceive and resumeReceive and expose
 * an element, while onCancelled does nothing unless overridden.
 */
package app.channels

import kotlinx.coroutines.internal.b0_2
import kotlinx.coroutines.internal.o_2

internal abstract class ReceiveOp : o_2() {
    abstract fun tryResumeReceive(otherOp: o_2.b_2?): b0_2?
    abstract fun resumeReceive()
    abstract val element: Any?
    open fun onCancelled() {}
}
