/*
 * An immutable JSON leaf that holds one non-null String, Number or Boolean and converts between
 * these types on request. Numbers are compared and hashed by value rather than by boxed type.
 * Integral types use their long value and other numbers use their double value. Strings read as
 * numbers are wrapped in a LazilyParsedNumber.
 */
package json.core;

import java.math.BigInteger;
import java.util.Objects;

import json.internal.LazilyParsedNumber;

public final class JsonPrimitive extends JsonElement {
  private final Object value;

  public JsonPrimitive(String value) {
    this.value = Objects.requireNonNull(value);
  }

  public JsonPrimitive(Number value) {
    this.value = Objects.requireNonNull(value);
  }

  public JsonPrimitive(Boolean value) {
    this.value = Objects.requireNonNull(value);
  }

  @Override
  public JsonPrimitive deepCopy() {
    // Returns the same instance: the value field is final and never reassigned.
    return this;
  }

  public boolean isBoolean() {
    return value instanceof Boolean;
  }

  public boolean getAsBoolean() {
    if (isBoolean()) {
      return (Boolean) value;
    }
    // Non-boolean values parse their string form, so only the text "true" in any case gives true.
    // For example, the number 1 becomes "1", which gives false.
    return Boolean.parseBoolean(getAsString());
  }

  public boolean isString() {
    return value instanceof String;
  }

  public boolean isNumber() {
    return value instanceof Number;
  }

  public Number getAsNumber() {
    Object v = value;
    if (v instanceof Number) {
      return (Number) v;
    }

    if (v instanceof String) {
      String s = (String) v;
      return new LazilyParsedNumber(s);
    }
    // Boolean values reach this branch.
    throw new UnsupportedOperationException("Primitive is neither a number nor a string");
  }

  @Override
  public String getAsString() {
    if (value instanceof String) return (String) value;
    else if (isNumber()) {
      Number n = getAsNumber();
      return n.toString();
    } else if (isBoolean()) {
      return ((Boolean) value).toString();
    } else {
      throw new AssertionError("Unexpected value type: " + value.getClass());
    }
  }

  public double getAsDouble() {
    // Numbers convert directly, with truncation for int and long: 3.7 gives 3. Strings are parsed,
    // so getAsInt on "3.7" throws NumberFormatException.
    return isNumber() ? getAsNumber().doubleValue() : Double.parseDouble(getAsString());
  }

  public float getAsFloat() {
    return isNumber() ? getAsNumber().floatValue() : Float.parseFloat(getAsString());
  }

  public int getAsInt() {
    return isNumber() ? getAsNumber().intValue() : Integer.parseInt(getAsString());
  }

  public long getAsLong() {
    return isNumber() ? getAsNumber().longValue() : Long.parseLong(getAsString());
  }

  /**
   * Only these five boxed types count as integral; Double, Float, BigDecimal and lazily parsed
   * numbers go through the double comparison.
   */
  private static boolean isIntegral(JsonPrimitive primitive) {
    if (primitive.value instanceof Number) {
      Number number = (Number) primitive.value;
      return number instanceof BigInteger
          || number instanceof Long
          || number instanceof Integer
          || number instanceof Short
          || number instanceof Byte;
    }
    return false;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    JsonPrimitive other = (JsonPrimitive) obj;
    if (value == null) {
      return other.value == null;
    }

    // Integer 5 and Long 5 are equal here because both reduce to the long 5.
    if (isIntegral(this) && isIntegral(other)) {
      return getAsNumber().longValue() == other.getAsNumber().longValue();
    }
    // Mixed numbers compare as doubles: Integer 1 equals Double 1.0. NaN is made equal to NaN,
    // which plain == would not do.
    if (value instanceof Number && other.value instanceof Number) {
      double a = getAsNumber().doubleValue();
      // Numbers are equal if either both values are NaN, or if both are equal
      double b = other.getAsNumber().doubleValue();
      return a == b || (Double.isNaN(a) && Double.isNaN(b));
    }
    // Values of different kinds never match: the string "1" is not equal to the number 1.
    return value.equals(other.value);
  }

  @Override
  public int hashCode() {
    if (value == null) {
      return 31;
    }

    if (isIntegral(this)) {
      long value = getAsNumber().longValue();
      // Folds the 64-bit value into 32 bits by XORing its high half into its low half; 5 hashes to
      // 5.
      return (int) (value ^ (value >>> 32));
    }
    if (value instanceof Number) {
      long value = Double.doubleToLongBits(getAsNumber().doubleValue());
      return (int) (value ^ (value >>> 32));
    }
    return value.hashCode();
  }
}
