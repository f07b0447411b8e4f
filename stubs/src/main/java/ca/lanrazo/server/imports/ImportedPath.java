// Stand-in for the LanraZo API server: an imported path, written from the application's callers.
package ca.lanrazo.server.imports;

import ca.lanrazo.api.dto.geometry.PathSegmentDto;

import java.util.List;

public record ImportedPath(String name, boolean closed, List<PathSegmentDto> segments) {}
