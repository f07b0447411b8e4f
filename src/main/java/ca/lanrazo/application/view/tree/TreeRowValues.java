package ca.lanrazo.application.view.tree;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.library.ToolDto;

import java.util.Locale;

/**
 * Pure helpers for tree row values: id lookup and tool/path display labels. Stateless.
 */
public final class TreeRowValues {

    private TreeRowValues() {
    }

    /**
     * The id carried by a DTO row, or null if this row is not directly identifiable.
     */
    public static String id(Object value) {
        if (value instanceof PartDto part) {
            return part.id();
        }
        if (value instanceof PathDto path) {
            return path.id();
        }
        if (value instanceof OperationDto operation) {
            return operation.id();
        }
        if (value instanceof GroupDto group) {
            return group.id();
        }
        return null; // tools and path-group nodes are not directly enumerable
    }

    /** Human-readable tool row label, e.g. {@code "6 mm Flat (6 mm)"}. */
    public static String toolLabel(ToolDto tool) {
        return tool.name() + " (" + formatMillimetres(tool.diameter()) + " mm)";
    }

    /** Human-readable path row label, e.g. {@code "Path 3"} (0-based index → 1-based label). */
    public static String pathLabel(PathDto path, int index) {
        String name = path.name();
        // Whitespace-only names count as blank and fall back to the numbered label.
        if (name != null && !name.isBlank()) {
            return name;
        }
        return "Path " + (index + 1);
    }

    private static String formatMillimetres(double value) {
        // Locale.ROOT fixes '.' as the decimal point, which the trimming below relies on.
        String text = String.format(Locale.ROOT, "%.3f", value);
        if (text.indexOf('.') >= 0) {
            // Trailing fraction zeros and a bare point are dropped. For example, 6.0 becomes
            // "6.000" and then "6", 12.5 becomes "12.5", and 3.175 stays "3.175".
            text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return text;
    }
}
