/*
 * Detects at class load whether java.sql is available and exposes the SQL date converters and
 * adapter factories only when it is. When it is missing, every converter and factory field is
 * null, so callers must check SQL_TYPES_SUPPORTED before using them.
 */
package quavovik;

import com.google.gson.TypeAdapterFactory;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * This class holds java.sql types and provides utilities to determine whether these types are available.
 */
public final class SqlTypes {

  public static final boolean SQL_TYPES_SUPPORTED;
  public static com.google.gson.internal.bind.DefaultDateTypeAdapter.DateType<? extends java.util.Date> sqlDateType;
  public static com.google.gson.internal.bind.DefaultDateTypeAdapter.DateType<? extends java.util.Date> sqlTimestampType;

  public static TypeAdapterFactory sqlDateFactory;
  public static TypeAdapterFactory sqlTimeFactory;
  public static TypeAdapterFactory sqlTimestampFactory;

  static {
    boolean sqlTypesSupport;
    try {
      // Throws ClassNotFoundException when the runtime lacks java.sql, which selects the branch
      // that leaves every field null.
      Class.forName("java.sql.Date");
      sqlTypesSupport = true;
    } catch (ClassNotFoundException e) {
      sqlTypesSupport = false;
    }

    SQL_TYPES_SUPPORTED = sqlTypesSupport;

    if (SQL_TYPES_SUPPORTED) {
      // Converts a parsed java.util.Date into a java.sql.Date with the same milliseconds.
      sqlDateType = new com.google.gson.internal.bind.DefaultDateTypeAdapter.DateType<Date>(Date.class) {
        @Override
        protected Date deserialize(java.util.Date date) {
          return new Date(date.getTime());
        }
      };
      // Same conversion for Timestamp; the value keeps millisecond precision only.
      sqlTimestampType = new com.google.gson.internal.bind.DefaultDateTypeAdapter.DateType<Timestamp>(Timestamp.class) {
        @Override
        protected Timestamp deserialize(java.util.Date date) {
          return new Timestamp(date.getTime());
        }
      };

      // Each factory matches its exact SQL class and returns null for any other type.
      sqlDateFactory = SqlDateTypeAdapter.FACTORY;
      sqlTimeFactory = SqlTimeTypeAdapter.FACTORY;
      sqlTimestampFactory = SqlTimestampTypeAdapter.FACTORY;
    } else {
      sqlDateType = null;
      sqlTimestampType = null;

      sqlDateFactory = null;
      sqlTimeFactory = null;
      sqlTimestampFactory = null;
    }
  }

}
