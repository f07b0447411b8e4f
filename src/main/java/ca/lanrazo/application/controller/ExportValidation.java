package ca.lanrazo.application.controller;

import ca.lanrazo.api.dto.ValidationIssueDto;
import ca.lanrazo.api.dto.ValidationReportDto;

import java.util.List;
import java.util.Locale;

/**
 * Formats pre-export toolpath validation issues for display in the export
 * validation dialog.
 */
final class ExportValidation {

    private ExportValidation() {
        // Utility class
    }

    /**
     * Render the validation issues as single lines for the export dialog.
     *
     * @param report the validation report (may be {@code null} when none was
     *     produced); issues are returned in report order
     * @return one line per issue, or an empty list when there are none
     */
    static List<String> issueLines(ValidationReportDto report) {
        if (report == null || report.issues().isEmpty()) {
            return List.of();
        }
        return report.issues().stream().map(ExportValidation::format).toList();
    }

    private static String format(ValidationIssueDto issue) {
        // Severity is upper-cased with Locale.ROOT so the user's locale cannot change the letters.
        // For example, severity "warning" with message "Tab too short" gives "[WARNING] Tab too
        // short".
        String line = "[" + issue.severity().toUpperCase(Locale.ROOT) + "] " + issue.message();
        // A null or blank suggestion is dropped, so no trailing dash follows the message.
        if (issue.suggestion() != null && !issue.suggestion().isBlank()) {
            line = line + " — " + issue.suggestion();
        }
        return line;
    }
}
