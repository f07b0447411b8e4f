// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto;

import java.util.List;
import java.util.Optional;

import ca.lanrazo.api.dto.geometry.PathDto;

public record ProjectStateDto(ProjectDto project, List<PartStateDto> parts,
                              List<OperationDto> operations, List<GroupDto> groups) {

    public record PartStateDto(PartDto part, List<PathDto> paths) {}

    public Optional<OperationDto> operation(String operationId) {
        if (operations == null) {
            return Optional.empty();
        }
        return operations.stream().filter(o -> o.id().equals(operationId)).findFirst();
    }

    public Optional<PartStateDto> part(String partId) {
        if (parts == null) {
            return Optional.empty();
        }
        return parts.stream().filter(p -> p.part().id().equals(partId)).findFirst();
    }

    public Optional<GroupDto> group(String groupId) {
        if (groups == null) {
            return Optional.empty();
        }
        return groups.stream().filter(g -> g.id().equals(groupId)).findFirst();
    }
}
