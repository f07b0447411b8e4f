package ca.lanrazo.application.controller;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.application.controller.property.PathModifierStack;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Pure lookup helpers shared by the controllers. Each method takes only lists
 * (and ids) and has no ProjectService/Library/JavaFX dependency.
 */
public final class ProjectLookups {

    private ProjectLookups() {
    }

    /** A path located within the part that owns it; {@code index} is its position in that part's path list. */
    public record PathLocation(PathDto path, int index) {
    }

    /** Returns the name of the group operation with {@code groupId}, or "" if not found. */
    public static String groupName(List<OperationDto> operations, String groupId) {
        if (operations == null || groupId == null) {
            return "";
        }
        // Only operations of type "group" match. Absent yields "", unlike presetName, which yields
        // null.
        return operations.stream()
                .filter(op -> "group".equals(op.type()) && groupId.equals(op.id()))
                .map(OperationDto::name)
                .findFirst()
                .orElse("");
    }

    /** Returns the name of the preset with {@code presetId}, or null if not found. */
    public static String presetName(List<ToolPresetDto> presets, String presetId) {
        if (presets == null || presetId == null) {
            return null;
        }
        return presets.stream()
                .filter(p -> p.id().equals(presetId))
                .map(ToolPresetDto::name)
                .findFirst()
                .orElse(null);
    }

    /** Locates a path by id across all parts, or returns null if absent. */
    public static PathLocation findPath(List<ProjectStateDto.PartStateDto> parts, String pathId) {
        if (parts == null || pathId == null) {
            return null;
        }
        for (ProjectStateDto.PartStateDto part : parts) {
            List<PathDto> paths = part.paths();
            // The first match across parts wins. The index is the position within that part's own
            // list, not across all parts.
            for (int i = 0; i < paths.size(); i++) {
                if (paths.get(i).id().equals(pathId)) {
                    return new PathLocation(paths.get(i), i);
                }
            }
        }
        return null;
    }

    /** Returns the modifier layers of the path with {@code pathId}, or an empty list. */
    public static List<PathModifierDto> pathLayers(List<ProjectStateDto.PartStateDto> parts, String pathId) {
        PathLocation loc = findPath(parts, pathId);
        return loc == null ? List.of() : PathModifierStack.layers(loc.path());
    }

    /** The ids of the given groups. */
    public static Set<String> groupIds(List<GroupDto> groups) {
        if (groups == null) {
            return Set.of();
        }
        // Duplicate ids collapse, and the set has no defined order.
        return groups.stream().map(GroupDto::id).collect(Collectors.toSet());
    }

    /** The non-group children, filtering out group nodes by their ids. */
    public static List<String> nonGroupChildIds(List<String> childIds, Set<String> groupIds) {
        if (childIds == null) {
            return List.of();
        }
        return childIds.stream()
                .filter(id -> groupIds == null || !groupIds.contains(id))
                .collect(Collectors.toList());
    }

    /** The type of the first operation whose id is among {@code ids}, or null. */
    public static String firstOperationType(List<OperationDto> operations, Collection<String> ids) {
        if (operations == null || ids == null) {
            return null;
        }
        // "First" follows the order of operations, not the order of ids.
        return operations.stream()
                .filter(op -> ids.contains(op.id()))
                .map(OperationDto::type)
                .findFirst()
                .orElse(null);
    }

    /** The part, operation or group named by the first non-null id, or null. */
    public static Object selectedEntity(List<ProjectStateDto.PartStateDto> parts,
                                        List<OperationDto> operations,
                                        List<GroupDto> groups,
                                        String partId,
                                        String operationId,
                                        String groupId) {
        // Precedence is part, then operation, then group. The list for the branch taken must be
        // non-null; the other lists are never touched.
        if (partId != null) {
            return parts.stream()
                    .filter(p -> partId.equals(p.part().id()))
                    .findFirst()
                    .map(ProjectStateDto.PartStateDto::part)
                    .orElse(null);
        }
        if (operationId != null) {
            return operations.stream()
                    .filter(o -> operationId.equals(o.id()))
                    .findFirst()
                    .orElse(null);
        }
        if (groupId != null) {
            return groups.stream()
                    .filter(g -> groupId.equals(g.id()))
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }
}
