/*
 * Turns toolpath statistics into a list of validation issues that holds at most one cutting
 * warning, raised when both the operation volume and the overcut volume are positive. A null stats
 * object yields an empty list.
 */
package ca.lanrazo.application.view.property;

import ca.lanrazo.api.dto.ValidationIssueDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatsDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Builds a structured validation issue from computed cutting-load statistics. */
public final class CuttingStatsIssues {

    private CuttingStatsIssues() {}

    public static List<ValidationIssueDto> from(ToolpathStatsDto stats) {
        List<ValidationIssueDto> issues = new ArrayList<>();
        if (stats == null) {
            return issues;
        }
        // Both volumes must be positive, so an overcut reported with zero operation volume raises
        // no warning.
        if (stats.operationVolumeMm3() > 0 && stats.overcutVolumeMm3() > 0) {
            issues.add(new ValidationIssueDto(
                "warning",
                "cutting",
                "Overcut: " + formatVolume(stats.overcutVolumeMm3()) + " removed beyond the target volume.",
                "Check stock alignment, depth of cut, and tool geometry."));
        }
        return issues;
    }

    private static String formatVolume(double mm3) {
        // From 1000 mm³ upward the value is shown in cm³ with two decimals (2500 → "2.50 cm³");
        // below that it keeps one decimal in mm³ (12.34 → "12.3 mm³"). Locale.ROOT keeps the
        // decimal separator a dot.
        if (mm3 >= 1000) {
            return String.format(Locale.ROOT, "%.2f cm³", mm3 / 1000.0);
        }
        return String.format(Locale.ROOT, "%.1f mm³", mm3);
    }
}
