/*
 * String helpers: null-tolerant emptiness checks, joining ints or mixed tokens with a delimiter,
 * and parsing a comma-separated string into ints. parseStringIntoArray, isNumeric and
 * stringArrayToIntArray form one path: split on commas, then keep only the entries that are whole
 * numbers. The generic join overloads quote String tokens with single quotes, unlike the
 * TextUtils-based pipe and comma joins.
 */
package com.quamevio.sdk.utils;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Iterator;

public class StringUtil {

    private static final String EMPTY_STRING = "";

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isEmpty(String text) {
        // Only null and "" count as empty; "  " does not.
        return text == null || EMPTY_STRING.equals(text);
    }

    public static String returnValid(String text) {
        // Besides null, the literal text "null" is also mapped to "".
        return (text == null || text.equals("null")) ? EMPTY_STRING : text;
    }

    /***
     * @return a string with ints separated by pipes: '49|42|29'
     */
    public static String joinWithPipes(int[] intArray) {
        if (intArray == null || intArray.length == 0) {
            return "";
        }
        // TextUtils.join takes Object[] or Iterable, so the primitives are boxed first.
        Integer[] boxedArray = new Integer[intArray.length];
        for (int i = 0; i < intArray.length; i++) {
            boxedArray[i] = intArray[i];
        }
        return joinWithPipes(boxedArray);
    }

    /***
     * @return a string with ints separated by pipes: '49|42|29'
     */
    public static String joinWithPipes(Integer[] intArray) {
        return TextUtils.join("|", intArray);
    }

    /***
     * @return a string with ints separated by commas: '49,42,29'
     */
    public static String joinWithCommas(int[] intArray) {
        if (intArray == null || intArray.length == 0) {
            return "";
        }
        Integer[] boxedArray = new Integer[intArray.length];
        for (int i = 0; i < intArray.length; i++) {
            boxedArray[i] = intArray[i];
        }
        return joinWithCommas(boxedArray);
    }

    public static String join(String delimiter, Object[] tokens) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (Object token : tokens) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(delimiter);
            }
            // Strings are wrapped in single quotes and other tokens use their toString, e.g. ","
            // with {"a", 2} gives "'a',2". A null token is appended unquoted as "null".
            if (token instanceof String) {
                sb.append("'").append(token).append("'");
            } else {
                sb.append(token);
            }
        }
        return sb.toString();
    }

    public static String join(CharSequence delimiter, Iterable tokens) {
        final StringBuilder sb = new StringBuilder();
        final Iterator<?> it = tokens.iterator();
        // The first token is written without a delimiter and each later token is preceded by one.
        // An empty iterable gives "".
        if (it.hasNext()) {
            Object token = it.next();
            if (token instanceof String) {
                sb.append("'").append(token).append("'");
            } else {
                sb.append(token);
            }

            while (it.hasNext()) {
                sb.append(delimiter);
                token = it.next();
                if (token instanceof String) {
                    sb.append("'").append(token).append("'");
                } else {
                    sb.append(token);
                }
            }
        }
        return sb.toString();
    }

    /***
     * @return a string with ints separated by commas: '49,42,29'
     */
    public static String joinWithCommas(Integer[] intArray) {
        return TextUtils.join(",", intArray);
    }

    /***
     * @return a string array split on commas, with surrounding whitespace removed
     */
    public static String[] parseStringIntoArray(String rawString) {
        String[] rawArgs = null;

        if (!TextUtils.isEmpty(rawString)) {
            final String regex = "\\s*,\\s*"; //a comma surrounded by any amount of whitespace

            // Whitespace is only dropped next to commas, so " 1 , 2" gives " 1" and "2". split
            // also drops trailing empty entries, so "1,2," gives two entries.
            rawArgs = rawString.split(regex);
        }
        // Null or empty input gives an empty array, never null.
        if (rawArgs == null) {
            rawArgs = new String[]{};
        }

        return rawArgs;
    }

    /***
     * Convert an array of strings to an array of integers.
     * Entries that are not whole numbers, such as "1.5", are skipped.
     */
    public static int[] stringArrayToIntArray(String[] stringArray) {
        int[] numbers;

        if (stringArray == null || stringArray.length == 0) {
            numbers = new int[0];
        } else {
            int i = 0;
            numbers = new int[stringArray.length];

            for (String strNum : stringArray) {
                // isNumeric accepts decimals, so the contains check rejects them, e.g. {"3",
                // "1.5", "x", "-2"} gives [3, -2]. A whole number outside the int range makes
                // Integer.parseInt throw NumberFormatException.
                if (strNum != null && isNumeric(strNum) && !strNum.contains(".")) {
                    numbers[i++] = Integer.parseInt(strNum);
                }
            }
            // Trims the array to the i entries actually filled.
            numbers = Arrays.copyOf(numbers, i);
        }
        return numbers;
    }

    /****
     * @return whether string is a numeric.
     */
    public static boolean isNumeric(String str) {
        // Requires at least one digit after any decimal point: ".5" and "-3" match, while "5." and
        // "" do not.
        return str != null && str.matches("[-+]?\\d*\\.?\\d+");  //match a number with optional '-+' and decimal
    }


}
