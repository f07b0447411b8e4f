// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.toolpath;

import java.util.List;

public record GcodeExportRequest(List<String> operationIds, String gcodeDialect, Boolean includeComments) {}
