// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto;

import java.util.List;

public record OperationCapabilitiesDto(boolean requiresEdge, boolean supportsIslands, boolean supportsTabs,
        boolean supportsSelector, List<String> compatibleMachines) {}
