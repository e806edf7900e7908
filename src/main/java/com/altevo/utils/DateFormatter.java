/*
 * Converts a date string from one SimpleDateFormat pattern to another, parsing and formatting with
 * US locale rules.
 */
package com.altevo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatter {

    public static String reformatDate(String date, String originalFormat, String targetFormat) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(originalFormat, Locale.US);
        SimpleDateFormat finalDateFormat = new SimpleDateFormat(targetFormat, Locale.US);
        try {
            long millis = simpleDateFormat.parse(date).getTime();
            return finalDateFormat.format(millis);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only after a ParseException; the input string is then returned unchanged.
        return date;
    }

}
