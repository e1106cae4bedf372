/*
 * Converts a space-separated phrase to lower case joined by underscores, e.g. "Blue Star" becomes
 * "blue_star".
 */
package com.application.simeon.tap4fun.utilities;

public class LowerCaseWithUnderscoreString {

    public static String from(String s) {
        StringBuilder result = new StringBuilder();
        String[] stringParts = s.split(" ");

        for (String stringPart: stringParts) {
            result.append(stringPart.toLowerCase()).append("_");
        }

        // Drops the underscore appended after the last part.
        return result.substring(0, result.length() - 1);
    }
}
