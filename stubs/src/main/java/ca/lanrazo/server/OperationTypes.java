// Stand-in for the LanraZo API server: the operation types and their properties, written from the application's callers.
package ca.lanrazo.server;

import ca.lanrazo.api.dto.OperationCapabilitiesDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.OperationTypeDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.PropertyDescriptorDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * The operation types the toolbar offers, with their property descriptors and capabilities, and the resolution of an
 * operation's values: type defaults, overlaid by the tool preset's values, overlaid by the operation's own properties.
 */
final class OperationTypes {

    static final String GROUP = "group";

    private static final PropertyDescriptorDto START_DEPTH = num("startDepth", "double", 0.0, "mm",
            "Depth below the stock top where cutting starts.");
    private static final PropertyDescriptorDto END_DEPTH = num("endDepth", "double", 3.0, "mm",
            "Final cutting depth below the stock top.");
    private static final PropertyDescriptorDto DEPTH_OF_CUT = num("depthOfCut", "double", 1.0, "mm",
            "Depth removed by each pass.");
    private static final PropertyDescriptorDto STEPOVER = num("stepover", "double", 1.0, "mm",
            "Distance between neighbouring passes; 40% of the tool diameter when the tool is known.");
    private static final PropertyDescriptorDto H_FEED = num("hFeedRate", "double", 1000.0, "mm/min",
            "Horizontal cutting feed rate.");
    private static final PropertyDescriptorDto V_FEED = num("vFeedRate", "double", 300.0, "mm/min",
            "Vertical (plunge) feed rate.");
    private static final PropertyDescriptorDto RPM = num("rpm", "int", 12000, "rpm", "Spindle speed.");
    private static final PropertyDescriptorDto CUT_SIDE = new PropertyDescriptorDto("cutSide", "enum:CutSide", true,
            "outside", List.of("outside", "inside", "on"), null, "Which side of the path the tool cuts on.");
    private static final PropertyDescriptorDto ENTRY = new PropertyDescriptorDto("opEntryStrategy",
            "enum:EntryStrategy", true, "plunge", null, null,
            "How the tool enters the material; set in the Entry Strategy section.");
    private static final PropertyDescriptorDto POWER = num("power", "int", 500, null,
            "Laser power as the S value, 0-1000.");
    private static final PropertyDescriptorDto PASSES = num("numPasses", "int", 1, null, "Number of laser passes.");

    private static final List<String> SPINDLE = List.of("spindle");
    private static final List<String> LASER = List.of("laser");

    private static final List<OperationTypeDto> TYPES = List.of(
            type("contour", "Contour", mill(), List.of(CUT_SIDE, ENTRY), caps(true, false, true, false, SPINDLE)),
            type("helical_contour", "Helical Contour", mill(), List.of(CUT_SIDE, ENTRY),
                    caps(true, false, false, false, SPINDLE)),
            type("chamfer", "Chamfer", mill(), List.of(CUT_SIDE, ENTRY), caps(true, false, false, false, SPINDLE)),
            type("pocket", "Pocket", mill(), List.of(STEPOVER, ENTRY), caps(true, true, false, false, SPINDLE)),
            type("facing", "Facing", mill(), List.of(STEPOVER, ENTRY), caps(false, false, false, false, SPINDLE)),
            type("engrave", "Engrave", mill(), List.of(ENTRY), caps(true, false, false, true, SPINDLE)),
            type("vcarve", "V-Carve", mill(), List.of(STEPOVER, ENTRY), caps(true, true, false, false, SPINDLE)),
            type("drill", "Drill", List.of(START_DEPTH, END_DEPTH, DEPTH_OF_CUT, V_FEED, RPM), List.of(),
                    caps(true, false, false, true, SPINDLE)),
            type("laser_contour", "Laser Contour", laser(), List.of(CUT_SIDE), caps(true, false, true, true, LASER)),
            type("laser_engrave", "Laser Engrave", laser(), List.of(), caps(true, false, false, true, LASER)),
            type("laser_fill", "Laser Fill", laser(), List.of(STEPOVER), caps(true, true, false, false, LASER)),
            type("laser_raster", "Laser Raster", laser(), List.of(STEPOVER), caps(true, true, false, false, LASER)),
            type("surface_roughing", "Surface Roughing", mill(), List.of(STEPOVER),
                    caps(false, false, false, false, SPINDLE)),
            type("surface_finish", "Surface Finish", List.of(STEPOVER, H_FEED, V_FEED, RPM), List.of(),
                    caps(false, false, false, false, SPINDLE)));

    private OperationTypes() {
    }

    static List<OperationTypeDto> list() {
        return TYPES;
    }

    static Optional<OperationTypeDto> find(String type) {
        return TYPES.stream().filter(t -> t.type().equals(type)).findFirst();
    }

    /** The type's property values (defaults, then the preset's, then the operation's own); empty for groups. */
    static Map<String, Object> resolve(OperationDto op, ToolPresetDto preset, ToolDto tool, ProjectDto project) {
        OperationTypeDto type = find(op.type()).orElse(null);
        if (type == null) {
            return Map.of();
        }
        Map<String, Object> resolved = new TreeMap<>();
        for (PropertyDescriptorDto d : descriptors(type)) {
            resolved.put(d.name(), d.defaultValue());
        }
        if (resolved.containsKey("stepover") && tool != null && tool.diameter() > 0) {
            resolved.put("stepover", 0.4 * tool.diameter());
        }
        if (preset != null) {
            Map<String, Object> fromPreset = new LinkedHashMap<>();
            fromPreset.put("hFeedRate", preset.hFeedRate());
            fromPreset.put("vFeedRate", preset.vFeedRate());
            fromPreset.put("rpm", preset.rpm());
            fromPreset.put("depthOfCut", preset.depthOfCut());
            fromPreset.put("stepover", preset.stepover() == null || tool == null ? null : preset.stepover() * tool.diameter());
            fromPreset.put("power", preset.power());
            fromPreset.put("numPasses", preset.numPasses());
            fromPreset.forEach((k, v) -> {
                if (v != null && resolved.containsKey(k)) {
                    resolved.put(k, v);
                }
            });
        }
        if (resolved.containsKey("opEntryStrategy")) {
            String entry = op.opEntryStrategy() != null ? op.opEntryStrategy().type()
                    : preset != null && preset.entryStrategy() != null ? preset.entryStrategy().type()
                    : project.entryStrategy() != null ? project.entryStrategy().type() : "plunge";
            resolved.put("opEntryStrategy", entry);
        }
        resolved.putAll(op.properties());
        return resolved;
    }

    /** A value as its descriptor's kind (an int property stores an Integer, a double one a Double). */
    static Object coerce(String type, String name, Object value) {
        OperationTypeDto t = find(type).orElse(null);
        if (t == null || !(value instanceof Number n)) {
            return value;
        }
        for (PropertyDescriptorDto d : descriptors(t)) {
            if (d.name().equals(name)) {
                return switch (d.type()) {
                    case "int" -> n.intValue();
                    case "double" -> n.doubleValue();
                    default -> value;
                };
            }
        }
        return value;
    }

    private static List<PropertyDescriptorDto> descriptors(OperationTypeDto type) {
        List<PropertyDescriptorDto> all = new ArrayList<>(type.requiredProperties());
        all.addAll(type.optionalProperties());
        return all;
    }

    private static List<PropertyDescriptorDto> mill() {
        return List.of(START_DEPTH, END_DEPTH, DEPTH_OF_CUT, H_FEED, V_FEED, RPM);
    }

    private static List<PropertyDescriptorDto> laser() {
        return List.of(POWER, PASSES, H_FEED);
    }

    private static PropertyDescriptorDto num(String name, String kind, Object def, String units, String doc) {
        return new PropertyDescriptorDto(name, kind, true, def, null, units, doc);
    }

    private static OperationCapabilitiesDto caps(boolean edge, boolean islands, boolean tabs, boolean selector,
                                                 List<String> machines) {
        return new OperationCapabilitiesDto(edge, islands, tabs, selector, machines);
    }

    private static OperationTypeDto type(String id, String name, List<PropertyDescriptorDto> required,
                                         List<PropertyDescriptorDto> optional, OperationCapabilitiesDto caps) {
        return new OperationTypeDto(id, name, required, optional, caps);
    }
}
