package app.datetime

import android.os.Build
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Date and Time Parser.
 */
object DateTimeParser {

    /**
     * Parse ISO 8601 format date and time.
     * Returns null below API level 26.
     */
    fun parseIsoDate(isoDate: String): ZonedDateTime? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The offset may be Z, +09:00 or +0900; input that doesn't match makes parse throw instead of
            // returning null.
            val f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][XX]")
            ZonedDateTime.parse(isoDate, f)
        } else {
            null
        }
    }
}
