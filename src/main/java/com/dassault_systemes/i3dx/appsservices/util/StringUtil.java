package com.dassault_systemes.i3dx.appsservices.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class StringUtil {

    private StringUtil() {
    }

    /** Every part of the string between separators, empty ones kept ("a:b:" gives a, b, ""). */
    public static List<String> stringParser(String value, String separator) {
        return Arrays.asList(value.split(Pattern.quote(separator), -1));
    }
}
