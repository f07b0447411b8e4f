package ca.lanrazo.application.view.property;

import java.util.Locale;

/**
 * Row labels for descriptor-driven operation properties. Package-private.
 */
final class DescriptorLabels {

    private DescriptorLabels() {}

    /**
     * A camelCase or snake_case property name in sentence case, with the units in brackets when
     * there are any: ("stepover", "mm") gives "Stepover (mm)" and ("hFeedRate", "mm/min") gives
     * "H feed rate (mm/min)".
     */
    static String label(String propertyName, String units) {
        StringBuilder words = new StringBuilder();
        String name = propertyName == null ? "" : propertyName.trim();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '_' || c == '-' || c == ' ') {
                appendSpace(words);
                continue;
            }
            // A word starts at a capital after a lower-case letter or digit ("feedRate"), and at
            // the last capital of a run that a lower-case letter follows ("XYTolerance").
            if (Character.isUpperCase(c) && i > 0) {
                char prev = name.charAt(i - 1);
                boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
                if (Character.isLowerCase(prev) || Character.isDigit(prev)
                        || (Character.isUpperCase(prev) && nextLower)) {
                    appendSpace(words);
                }
            }
            words.append(Character.toLowerCase(c));
        }
        String text = words.toString().trim();
        if (!text.isEmpty()) {
            text = text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
        }
        if (units != null && !units.isBlank()) {
            text = text + " (" + units.trim() + ")";
        }
        return text;
    }

    private static void appendSpace(StringBuilder words) {
        if (words.length() > 0 && words.charAt(words.length() - 1) != ' ') {
            words.append(' ');
        }
    }
}
