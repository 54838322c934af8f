/*
 * Turns a finger lift over a link in a TextView into a call to the listener with that link's URL.
 * The listener can claim the tap before the default link handling in LinkMovementMethod runs.
 */
package app.paywall.support

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

internal class LinkClickMovementMethod(
    private val mOnLinkClickedListener: OnLinkClickedListener
) : LinkMovementMethod() {
    override fun onTouchEvent(
        widget: TextView,
        buffer: Spannable,
        event: MotionEvent
    ): Boolean {
        val action = event.action
        if (action == MotionEvent.ACTION_UP) {
            var x = event.x.toInt()
            var y = event.y.toInt()

            // Maps the touch into text-layout coordinates. For example, raw x 120 with 16 px of
            // left padding and scrollX 0 gives x 104.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            // Collects the spans covering the tapped character offset; only the first URLSpan
            // found is reported.
            val link = buffer.getSpans(off, off, URLSpan::class.java)
            if (link.isNotEmpty()) {
                val url = link[0].url
                // A false return from the listener falls through to the default handling below.
                if (mOnLinkClickedListener.onLinkClicked(url)) {
                    return true
                }
            }
        }

        // A failure in the default handling still counts the event as consumed
        return try {
            super.onTouchEvent(widget, buffer, event)
        } catch (_: Exception) {
            true
        }
    }
}
