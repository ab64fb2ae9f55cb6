/*
 * Maps values to the integer type codes that StatManager's parseValue and valueToString read back,
 * and checks whether a code is known.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.json.JSONObject;

public class ValueTypes {
    /**
     * Accepts exactly the codes 0 through 10.
     */
    public static boolean isValidType(int valueType) {
        if (valueType == 0) {
            return true;
        } else if (1 == valueType) {
            return true;
        } else if (2 == valueType) {
            return true;
        } else if (3 == valueType) {
            return true;
        } else if (4 == valueType) {
            return true;
        } else if (5 == valueType) {
            return true;
        } else if (6 == valueType) {
            return true;
        } else if (7 == valueType) {
            return true;
        } else if (8 == valueType) {
            return true;
        } else if (9 == valueType) {
            return true;
        } else if (10 == valueType) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Behavior 1 accepts only JSONObject and Number values, so any other value, including a
     * String, gets -1 there. Otherwise String is 8, byte[] is 10, JSONObject is 9, and Byte
     * through BigDecimal are 0 to 7. Null or an unlisted class also gives -1. For example,
     * behavior 2 with Long 5 gives 3.
     */
    public static int getValueType(int behavior, Object value) {
        int valueType = -1;
        if (1 == behavior && !(value instanceof JSONObject) && !(value instanceof Number)) {
            valueType = -1;
        } else if (value instanceof String) {
            valueType = 8;
        } else if (value instanceof byte[]) {
            valueType = 10;
        } else if (value instanceof JSONObject) {
            valueType = 9;
        } else if (value instanceof Byte) {
            valueType = 0;
        } else if (value instanceof Short) {
            valueType = 1;
        } else if (value instanceof Integer) {
            valueType = 2;
        } else if (value instanceof Long) {
            valueType = 3;
        } else if (value instanceof Float) {
            valueType = 4;
        } else if (value instanceof Double) {
            valueType = 5;
        } else if (value instanceof BigInteger) {
            valueType = 6;
        } else if (value instanceof BigDecimal) {
            valueType = 7;
        }

        return valueType;
    }
}
