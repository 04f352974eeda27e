/*
 * Wraps one non-null Boolean, String or Number as a JSON tree value and converts it when it is
 * read. The value is fixed by a constructor, and each getter checks its runtime type with
 * instanceof. The getter either returns the value directly or parses its string form, so a String
 * "42" can be read as an int and a Number can be read as text. equals and hashCode split values
 * the same way: integral types by long value, other numbers by double value, and everything else
 * by the value's own equals and hashCode.
 */
package app.store;

import internal.LazilyParsedNumber;

import java.math.BigInteger;
import java.util.Objects;

public final class JsonPrimitive extends JsonElement {
    private final Object value;

    public JsonPrimitive(Boolean bool) {
        Objects.requireNonNull(bool);
        this.value = bool;
    }

    /**
     * Only BigInteger, Long, Integer, Short and Byte count as integral. Float, Double and any
     * other Number type fall through to the double comparison in equals.
     */
    private static boolean isIntegral(JsonPrimitive jsonPrimitive) {
        Object obj = jsonPrimitive.value;
        if (obj instanceof Number) {
            Number number = (Number) obj;
            if ((number instanceof BigInteger) || (number instanceof Long) || (number instanceof Integer) || (number instanceof Short) || (number instanceof Byte)) {
                return true;
            }
        }
        return false;
    }

    public boolean isNumber() {
        return this.value instanceof Number;
    }

    public boolean isString() {
        return this.value instanceof String;
    }

    @Override
    public double getAsDouble() {
        // A string value goes through Double.parseDouble, so "1.5" gives 1.5 and non-numeric text
        // throws NumberFormatException. A Boolean also takes this path and fails on "true".
        return isNumber() ? getAsNumber().doubleValue() : Double.parseDouble(getAsString());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || JsonPrimitive.class != obj.getClass()) {
            return false;
        }
        JsonPrimitive jsonPrimitive = (JsonPrimitive) obj;
        if (this.value == null) {
            return jsonPrimitive.value == null;
        }
        // Integral values compare as longs, so Integer 5 equals Long 5. A BigInteger outside the
        // long range is cut down by longValue before the comparison.
        if (isIntegral(this) && isIntegral(jsonPrimitive)) {
            return getAsNumber().longValue() == jsonPrimitive.getAsNumber().longValue();
        }
        Object ownValue = this.value;
        // If either side is not a Number, plain equals decides, so String "5" does not equal
        // Integer 5.
        if (!(ownValue instanceof Number) || !(jsonPrimitive.value instanceof Number)) {
            return ownValue.equals(jsonPrimitive.value);
        }
        double first = getAsNumber().doubleValue();
        double second = jsonPrimitive.getAsNumber().doubleValue();
        // NaN never equals itself with ==, so this extra check makes two NaN primitives equal.
        return first == second || (Double.isNaN(first) && Double.isNaN(second));
    }

    @Override
    public int hashCode() {
        long bits;
        Object obj = this.value;
        if (obj == null) {
            return 31;
        }
        if (isIntegral(this)) {
            bits = getAsNumber().longValue();
        } else {
            if (!(obj instanceof Number)) {
                return obj.hashCode();
            }
            bits = Double.doubleToLongBits(getAsNumber().doubleValue());
        }
        // Folds the 64 bits into 32 by xoring the high and low halves. Integer 5 and Long 5 both
        // give bits 5 and hash to 5, which matches equals.
        return (int) ((bits >>> 32) ^ bits);
    }

    @Override
    public String getAsString() {
        Object obj = this.value;
        if (obj instanceof String) {
            return (String) obj;
        }
        if (isNumber()) {
            return getAsNumber().toString();
        }
        if (isBoolean()) {
            return ((Boolean) this.value).toString();
        }
        // The constructors accept only Boolean, String or Number, so no value they store reaches
        // this line.
        throw new AssertionError("Unexpected value type: " + ((Object) this.value.getClass()));
    }

    public boolean getAsBoolean() {
        // A non-boolean value goes through Boolean.parseBoolean, which is true only for "true" in
        // any case. So Number 1 reads as false.
        return isBoolean() ? ((Boolean) this.value).booleanValue() : Boolean.parseBoolean(getAsString());
    }

    public int getAsInt() {
        // For a Number, intValue truncates toward zero, so Double 1.9 gives 1. A string such as
        // "1.5" makes Integer.parseInt throw.
        return isNumber() ? getAsNumber().intValue() : Integer.parseInt(getAsString());
    }

    public long getAsLong() {
        return isNumber() ? getAsNumber().longValue() : Long.parseLong(getAsString());
    }

    public Number getAsNumber() {
        Object obj = this.value;
        if (obj instanceof Number) {
            return (Number) obj;
        }
        if (obj instanceof String) {
            // A string value is wrapped in LazilyParsedNumber with its text. A Boolean value
            // reaches the throw below.
            return new LazilyParsedNumber(this.value.toString());
        }
        throw new UnsupportedOperationException("Primitive is neither a number nor a string");
    }

    public boolean isBoolean() {
        return this.value instanceof Boolean;
    }

    public JsonPrimitive(String str) {
        Objects.requireNonNull(str);
        this.value = str;
    }

    public JsonPrimitive(Number number) {
        Objects.requireNonNull(number);
        this.value = number;
    }
}
