package ca.lanrazo.application.service;

import java.util.Locale;

/**
 * Comparison of dotted numeric version strings such as {@code "1.10.0"}, {@code "v1.2"} or
 * {@code "1.2.0-SNAPSHOT"}.
 */
public final class AppVersion {

    private AppVersion() {
    }

    /**
     * Whether {@code candidate} is a later version than {@code current}. Numbers are compared
     * field by field ({@code "1.10.0"} is newer than {@code "1.9.2"}; missing fields count as 0);
     * a leading {@code v} is ignored. With equal numbers, a release is newer than a pre-release
     * of it ({@code "1.2.0"} over {@code "1.2.0-SNAPSHOT"}); otherwise qualifiers are ignored.
     *
     * @return {@code false} when either version is null or not of this form
     */
    public static boolean isNewer(String candidate, String current) {
        Version a = Version.parse(candidate);
        Version b = Version.parse(current);
        if (a == null || b == null) {
            return false;
        }
        int length = Math.max(a.numbers.length, b.numbers.length);
        for (int i = 0; i < length; i++) {
            long x = i < a.numbers.length ? a.numbers[i] : 0;
            long y = i < b.numbers.length ? b.numbers[i] : 0;
            if (x != y) {
                return x > y;
            }
        }
        return !a.preRelease && b.preRelease;
    }

    /** The numeric fields of a version and whether a qualifier followed them. */
    private record Version(long[] numbers, boolean preRelease) {

        /** Parses {@code [v]N(.N)*[-qualifier|+build]}; null when the text is not of that form. */
        static Version parse(String text) {
            if (text == null) {
                return null;
            }
            String s = text.trim().toLowerCase(Locale.ROOT);
            if (s.startsWith("v")) {
                s = s.substring(1);
            }
            // "+build" metadata is not a pre-release; "-qualifier" is.
            int plus = s.indexOf('+');
            if (plus >= 0) {
                s = s.substring(0, plus);
            }
            boolean preRelease = false;
            int dash = s.indexOf('-');
            if (dash >= 0) {
                preRelease = true;
                s = s.substring(0, dash);
            }
            if (s.isEmpty()) {
                return null;
            }
            String[] fields = s.split("\\.", -1);
            long[] numbers = new long[fields.length];
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].isEmpty() || !fields[i].chars().allMatch(Character::isDigit)) {
                    return null;
                }
                try {
                    numbers[i] = Long.parseLong(fields[i]);
                } catch (NumberFormatException _) {
                    return null;
                }
            }
            return new Version(numbers, preRelease);
        }
    }
}
