/*
 * Serializes java.sql.Timestamp by delegating to whatever adapter the Gson instance uses for
 * java.util.Date. A value read through that adapter becomes a Timestamp with the same
 * milliseconds, so its text format follows the Gson configuration.
 */
package quavovik;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

class SqlTimestampTypeAdapter extends TypeAdapter<Timestamp> {
  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked") // we use a runtime check to guarantee that 'T' is of java.sql.Timestamp
    @Override public <T> TypeAdapter<T> create(Gson gson, com.google.gson.reflect.TypeToken<T> typeToken) {
      if (typeToken.getRawType() != Timestamp.class) {
        return null;
      }

      // Looked up per Gson instance, so any date format that instance was configured with also
      // applies to timestamps.
      final TypeAdapter<Date> dateTypeAdapter = gson.getAdapter(Date.class);
      return (TypeAdapter<T>) new SqlTimestampTypeAdapter(dateTypeAdapter);
    }
  };

  private final TypeAdapter<Date> dateAdapter;

  private SqlTimestampTypeAdapter(TypeAdapter<Date> dateAdapter) {
    this.dateAdapter = dateAdapter;
  }

  @Override public Timestamp read(com.google.gson.stream.JsonReader in) throws IOException {
    Date date = dateAdapter.read(in);
    // A JSON null read by the date adapter stays null instead of becoming a Timestamp.
    return date != null ? new Timestamp(date.getTime()) : null;
  }

  @Override public void write(com.google.gson.stream.JsonWriter out, Timestamp value) throws IOException {
    // Timestamp extends java.util.Date, so the value is written exactly as the date adapter writes
    // any date.
    dateAdapter.write(out, value);
  }
}
