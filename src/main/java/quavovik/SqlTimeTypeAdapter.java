package quavovik;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.s_2;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Reads and writes java.sql.Time as 12-hour text such as "03:07:09 PM". No date part is written.
 */
final class SqlTimeTypeAdapter extends TypeAdapter<Time> {
  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked") // we use a runtime check to guarantee that 'T' is of java.sql.Time
    @Override public <T> TypeAdapter<T> create(Gson gson, qc.a_2<T> typeToken) {
      return typeToken.c() == Time.class ? (TypeAdapter<T>) new SqlTimeTypeAdapter() : null;
    }
  };

  /**
   * "hh" needs the "a" marker: without it, "03:07:09" could be morning or afternoon. The AM/PM
   * text follows the default locale.
   */
  private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

  private SqlTimeTypeAdapter() {
  }

  @Override public Time read(rc.a_2 in) throws IOException {
    if (in.m0() == rc.b_2.NULL) {
      in.b0();
      return null;
    }
    String s = in.f0();
    try {
      // This is the same lock write uses, because SimpleDateFormat is not thread-safe.
      synchronized (this) {
        // The pattern has no date fields, so the parsed value falls on the epoch day.
        java.util.Date date = format.parse(s);
        return new Time(date.getTime());
      }
    } catch (ParseException e) {
      throw new s_2("Failed parsing '" + s + "' as SQL Time; at path " + in.s(), e);
    }
  }

  @Override public void write(rc.c_2 out, Time value) throws IOException {
    if (value == null) {
      out.G();
      return;
    }

    String timeFormatAsString;
    synchronized (this) {
      timeFormatAsString = format.format(value);
    }
    out.f0(timeFormatAsString);
  }
}
