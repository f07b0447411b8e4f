package ca.lanrazo.application.controller.library;

import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.application.service.ToolService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Presentation brain of the "choose a tool preset" picker.
 *
 * <p>Builds the constrained tree (category → tool → preset) from the live library: only tools whose
 * machine capability matches the selected machine and that have a preset in the chosen material are
 * included, and the material filter applies to presets (presets with no material match any). The
 * static build takes all inputs as parameters, so the same tree build serves both the picker default
 * and the narrowed "project tools" view.
 */
public class ToolPresetSelectionController {

    /** The whole constrained tree: its non-empty categories in canonical order. */
    public record PresetTree(List<Category> categories) {
    }

    /** One category (e.g. "V-Bits") with each matching tool and its in-material presets. */
    public record Category(String name, List<ToolNode> tools) {
    }

    /** A tool with the subset of its presets that survive the material/machine constraint. */
    public record ToolNode(ToolDto tool, List<ToolPresetDto> presets) {
    }

    /**
     * Same order as ToolLibraryController; kinds missing here would be appended after these.
     */
    private static final List<ToolKind> CATEGORY_ORDER = List.of(
            ToolKind.FLAT_ENDMILL, ToolKind.BALL_ENDMILL, ToolKind.VBIT,
            ToolKind.TAPERED_BALL, ToolKind.BURR, ToolKind.LASER);

    private final ToolService service;

    public ToolPresetSelectionController(final ToolService service) {
        this.service = service;
    }

    // ------------------------------------------------------------- reads

    /**
     * Builds the constrained tree from the live library.
     *
     * @param compatibleMachines capability kinds the selected machine supports; only tools whose
     *                           capability is in the set are included (laser tools under "laser",
     *                           spindle tools under "spindle"); a {@code null} or empty set
     *                           includes all tools
     * @param materialFilter     material name to keep; presets with no material always match
     */
    public PresetTree buildTree(final Collection<String> compatibleMachines, final String materialFilter) {
        // All presets are fetched at once; build ignores those whose tool is not in the list.
        return build(service.listTools(), service.listPresets(), compatibleMachines, materialFilter);
    }

    /** All material names known to the service. */
    public List<String> materials() {
        return service.materialNames();
    }

    /**
     * Pure constrained-tree build (no service). Categories in canonical order; empty categories
     * and tools are pruned.
     */
    public static PresetTree build(final List<ToolDto> tools,
                                   final List<ToolPresetDto> presets,
                                   final Collection<String> compatibleMachines,
                                   final String materialFilter) {
        final Map<String, List<ToolPresetDto>> presetsByTool = new LinkedHashMap<>();
        // Presets keep their service order within each tool. A preset whose toolId matches no
        // listed tool is never shown.
        for (final ToolPresetDto preset : presets) {
            presetsByTool.computeIfAbsent(preset.toolId(), k -> new ArrayList<>()).add(preset);
        }

        final Map<String, List<ToolNode>> byCategory = new LinkedHashMap<>();
        for (final ToolKind kind : CATEGORY_ORDER) {
            // Pre-seeded so categories come out in canonical order; empty ones are dropped at the
            // end.
            byCategory.put(kind.category(), new ArrayList<>());
        }

        for (final ToolDto tool : tools) {
            if (!machineCompatible(compatibleMachines, tool)) {
                continue;
            }
            // A tool with no presets at all gets an empty list here and is skipped just below.
            final List<ToolPresetDto> matching = presetsByTool.getOrDefault(tool.id(), List.of()).stream()
                    .filter(p -> materialMatches(p.material(), materialFilter))
                    .collect(Collectors.toList());
            if (matching.isEmpty()) {
                continue; // a tool without a preset in this material isn't selectable.
            }
            final String category = ToolKind.fromDiscriminator(tool.kind()).category();
            byCategory.computeIfAbsent(category, c -> new ArrayList<>())
                    .add(new ToolNode(tool, matching));
        }

        final List<Category> categories = new ArrayList<>();
        for (final Map.Entry<String, List<ToolNode>> entry : byCategory.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                categories.add(new Category(entry.getKey(), entry.getValue()));
            }
        }
        return new PresetTree(categories);
    }

    /**
     * Narrows a tree to the tools that are part of the current project — those whose presets' ids
     * appear in {@code usedPresetIds}. Each kept tool retains only its used presets.
     */
    public static List<ToolNode> inProjectTools(final PresetTree tree, final Collection<String> usedPresetIds) {
        // Unlike the machine filter, no used ids means no tools rather than all of them.
        if (usedPresetIds == null || usedPresetIds.isEmpty()) {
            return List.of();
        }
        final List<ToolNode> result = new ArrayList<>();
        // The result is flat, but tools keep the tree's category order and their order within each
        // category.
        for (final Category category : tree.categories()) {
            for (final ToolNode node : category.tools()) {
                final List<ToolPresetDto> used = node.presets().stream()
                        .filter(p -> usedPresetIds.contains(p.id()))
                        .collect(Collectors.toList());
                if (!used.isEmpty()) {
                    result.add(new ToolNode(node.tool(), used));
                }
            }
        }
        return result;
    }

    private static boolean machineCompatible(final Collection<String> compatibleMachines, final ToolDto tool) {
        // No capability constraint given: every tool is compatible.
        if (compatibleMachines == null || compatibleMachines.isEmpty()) {
            return true;
        }
        // Laser tools ("laser") need a laser capability; everything else maps to a spindle.
        final String machineKind = "laser".equalsIgnoreCase(tool.kind()) ? "laser" : "spindle";
        return compatibleMachines.contains(machineKind);
    }

    private static boolean materialMatches(final String presetMaterial, final String filter) {
        // A null or blank filter keeps every preset.
        if (filter == null || filter.isBlank()) {
            return true;
        }
        // Presets without a material match any filter.
        if (presetMaterial == null || presetMaterial.isBlank()) {
            return true;
        }
        // The match is case-insensitive but untrimmed: "MDF" matches "mdf", while "MDF " does not.
        return presetMaterial.equalsIgnoreCase(filter);
    }
}
