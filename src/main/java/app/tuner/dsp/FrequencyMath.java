/*
 * Static numeric and text helpers for the tuner display. roundTo drives roundWithUnit, which picks
 * a precision and a Hz or kHz suffix by range for formatFrequency. The other helpers stand alone:
 * a base-2 log, a floor modulo, a lenient decimal parser, a text-size fitter for a Paint, and
 * formatDecimal, which writes digits right-aligned into a caller's char buffer and can shift them
 * to the front.
 */
package app.tuner.dsp;

import android.graphics.Paint;
import android.graphics.Rect;

public class FrequencyMath {
	/**
	 * The step is the power of ten nearest toValue. For 0.1, pow10 is -1, so 123.456 becomes
	 * round(1234.56)/10 = 123.5. For 100 the result is 100 * round(value/100). Any toValue that
	 * rounds to 10^0 just rounds to a whole number.
	 */
	public static double roundTo(double value, double toValue) {
	    double pow10 = Math.round(Math.log10(toValue));
	    
	    if (pow10 > 0) {
		  double order = Math.round(Math.pow(10.0, pow10));
	      return order * Math.round(value / order);
	    }
		  
	    if (pow10 < 0) {
		  double order = Math.round(Math.pow(10.0, -pow10));
		  return Math.round(value * order) / order;
	    }
		  
	    return Math.round(value);
	}
	
	public static String roundToString(double value, double toValue) {
	  return Double.toString(roundTo(value, toValue));
	}
	
	public static double roundWithUnit(double value, String[] unit) {
	  double retVal = 0;
	  
	  // Up to 704 Hz the value keeps tenths, and up to 2816 Hz whole hertz. Above that it is shown
	  // in kHz, with hundredths up to 11264 Hz and tenths beyond. unit may be null when only the
	  // number is wanted.
	  if (value <= 44.0) {
		retVal = roundTo(value, 0.1); if (null != unit) unit[0] = " Hz";
	  } else if (value <= 176.0) {
		retVal = roundTo(value, 0.1); if (null != unit) unit[0] = " Hz";
	  } else if (value <= 704.0) {
		retVal = roundTo(value, 0.1); if (null != unit) unit[0] = " Hz";
	  } else if (value <= 2816.0) {
		retVal = roundTo(value, 1.0); if (null != unit) unit[0] = " Hz";
	  } else if (value <= 11264.0) {
		retVal = roundTo(value / 1000.0, .01); if (null != unit) unit[0] = " kHz";
	  } else {
		retVal = roundTo(value / 1000.0, .1); if (null != unit) unit[0] = " kHz";
	  }
	  
	  return retVal;
	}
	
	/**
	 * For example, 440 falls in the tenths band and yields "440.0 Hz", while 5000 becomes 5.0 and
	 * yields "5.0 kHz".
	 */
	public static String formatFrequency(double value) {
	  String[] units = new String[1];
	  double rounded = roundWithUnit(value, units);
	  
	  return Double.toString(rounded) + units[0];
	}
	
	public static final double INV_LOG2 = 1.0 / Math.log(2.0);
	
	public static double log2(double value) {
	  return Math.log(value) * INV_LOG2;
	}
	
	/**
	 * Floor-based, so the result takes the sign of y: mod(-1, 12) = -1 - 12 * floor(-1/12) = 11. A
	 * zero divisor returns 0 instead of NaN.
	 */
	public static double mod(double x, double y) {
	  return (y == 0) ? 0 : (x - y * (Math.floor(x / y)));
	}
	
	public static int nearestPowerOfTwo(double freq) {
      // Rounds log2 to a whole exponent: 300 gives a log2 of about 8.23, so exponent 8 and result
      // 256.
      return (int) Math.round(Math.pow(2, (int) Math.round(Math.log(freq) * INV_LOG2)));
	}
	
	public static double parseNumber(String value) {
	  boolean hasDecimal = false;
	  boolean hasSign = false;
	  double result = 0.0;
	  double factor = 10.;
	  int positive = 1;
	  
	  if (null == value)
		return 0;
	  
	  int length = value.length();
			  
      int index = 0;
      
      // Integer digits accumulate until the first ',' or '.'. Only the first sign character
      // counts, and every other character is skipped. The break bypasses the loop's own increment,
      // so the index++ before it moves past the separator.
      for (; index < length && !hasDecimal; index++) {
		if ((value.charAt(index) >= '0') && (value.charAt(index) <= '9')) {
		  result *= 10.0;
		  result += (value.charAt(index) - '0');
		} else if (value.charAt(index) == ',' || value.charAt(index) == '.') {
		  hasDecimal = true; 
		  index++; break;
		} else if ((value.charAt(index) == '+' || value.charAt(index) == '-') && !hasSign) {
          positive = value.charAt(index) == '-' ? -1 : +1;
		  hasSign = true;
		}
      }
	    
      // Fraction digits add 1/10, 1/100 and so on, again skipping non-digits: "-12,5" gives 12 +
      // 0.5, negated to -12.5. Null or empty input returns 0.
      for (; index < length; index++) {
		if ((value.charAt(index) >= '0') && (value.charAt(index) <= '9')) {
		  double next = (value.charAt(index) - '0') / factor;
		  
		  result += next;

		  factor *= 10.;
		}
      }
      
      if (positive < 0) {
	    result = -result;
	  }
	  
	  return result;
	}
	
	public static void fitTextSize(Rect r, String s, Paint p, float factor) {
	  if (null != s && s.length() >= 1) {
	  	Rect rect = new Rect();
	  	  
	    // Measures at a fixed 200 px and scales by the tighter of the two fits. Bounds of 400 x
	    // 100 against a 200 x 100 rect give a ratio of 0.5, so the size becomes floor(0.5 * factor
	    // * 200). A null or empty string leaves the Paint unchanged.
	    p.setTextSize(200.0F);
	    p.getTextBounds(s, 0, s.length(), rect);
	  
	    float heightRatio = r.height() / (float) rect.height();
	    float widthRatio = r.width() / (float) rect.width();
	  
	    float ratio = Math.min(widthRatio, heightRatio);
	    p.setTextSize((int) Math.floor(ratio * factor * p.getTextSize()));
	  }	  
	}
	
	public static int formatDecimal(double value, boolean incPlusSign, boolean condense, int decimalDigits, char[] buffer) {
	  int lastIndex = 0;
	  
	  try {
	    int sign = ((value < 0) ? -1 : 1);
	    value = Math.abs(value);
		  
		int wholePart = (int) Math.floor(value);
		int scale = (int) Math.pow(10.0, decimalDigits);
	    int fraction = (int) Math.round((value - wholePart) * scale);
	    
	    // Rounding the fraction can reach the full scale: 1.999 with two digits gives 100. This
	    // carries into the whole part, so the output is 2.00.
	    if (fraction >= scale) {
	      fraction = 0; wholePart++;
	    }
		  
	    int last = buffer.length-1;
	    
	    if (decimalDigits > 0) {
		  for (int i = 0; i < decimalDigits; i++) {
		    buffer[last--] = (char) (fraction % 10 + '0');
		    fraction /= 10;
	      }
		  
		  buffer[last--] = '.';
	    }
		  
	    do {
		  buffer[last--] = (char) (wholePart % 10 + '0');	      
	      wholePart /= 10;
	    } while (wholePart > 0);
		  
	    // The sign is written only when incPlusSign is set; otherwise only the magnitude appears.
	    if (incPlusSign)
	      buffer[last--] = (sign < 0) ? '-' : '+';
	      
	    // now compact result starting from next
		if (!condense || last < 0) {
		  // Without condensing, or when the text fills the whole buffer, the result is the index
		  // of the last slot.
		  lastIndex = buffer.length - 1;
		} else {
		  // Example: 3.14159 with two digits, a plus sign and an 8-char buffer fills slots 3 to 7
		  // with "+3.14". Condensing copies these to slots 0 to 4, writes '\0' at 5 and returns 5.
		  int index = 0;
		    	
		  for (int i = (last+1); i < buffer.length; i++, index++)
		    buffer[index] = buffer[i];
		    
		  lastIndex = index;
		  buffer[index] = '\0';
		}
	  } catch (Exception e) {
	    // A buffer too small for the digits throws during the writes; the exception is logged and
	    // 0 is returned.
	    AppLog.warningWithException(null, "Exception while formatting decimal", e);
	  }

	  return lastIndex;
	}
}
