// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.toolpath;

public record SvgExportRequest(Boolean includeToolpaths, Boolean includeParts, Double strokeWidthMm) {}
