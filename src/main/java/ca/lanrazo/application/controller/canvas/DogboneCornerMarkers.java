package ca.lanrazo.application.controller.canvas;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.application.controller.property.PathModifierStack;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for {@link ca.lanrazo.api.dto.geometry.PathModifierDto#cornerMarkers()}
 * authored by the dogbone tool.
 */
public final class DogboneCornerMarkers {

    private DogboneCornerMarkers() {}

    /** Union of corner markers, in order, across the path's modifier layers. */
    public static List<Vec3> forPath(List<ProjectStateDto.PartStateDto> parts, String pathId) {
        PathDto path = pathOf(parts, pathId);
        if (path == null) return List.of();
        List<Vec3> all = new ArrayList<>();
        for (PathModifierDto layer : PathModifierStack.layers(path)) {
            if (layer.cornerMarkers() != null) {
                all.addAll(layer.cornerMarkers());
            }
        }
        return all;
    }

    /** Marker positions on one layer; empty List when the layer index is out of range or it has no markers. */
    public static List<Vec3> forLayer(List<ProjectStateDto.PartStateDto> parts, String pathId, int layerIndex) {
        PathDto path = pathOf(parts, pathId);
        if (path == null) return List.of();
        List<PathModifierDto> layers = PathModifierStack.layers(path);
        if (layerIndex < 0 || layerIndex >= layers.size()) return List.of();
        List<Vec3> markers = layers.get(layerIndex).cornerMarkers();
        if (markers == null) return List.of();
        // The copy is an immutable snapshot: editing it throws, and a null marker makes
        // List.copyOf throw.
        return List.copyOf(markers);
    }

    private static PathDto pathOf(List<ProjectStateDto.PartStateDto> parts, String pathId) {
        // Null inputs are treated as "not found" instead of throwing.
        if (pathId == null || parts == null) return null;
        for (ProjectStateDto.PartStateDto part : parts) {
            for (PathDto path : part.paths()) {
                // The first path with a matching id wins.
                if (pathId.equals(path.id())) return path;
            }
        }
        return null;
    }
}
