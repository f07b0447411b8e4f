package ca.lanrazo.application.controller.library;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The shared project-tool grouping: which catalog {@link ToolDto}s have ≥1 operation referencing
 * their preset. Pure over loaded lists (no I/O, no JavaFX).
 */
public final class ProjectTools {

  private ProjectTools() {}

  /**
   * Resolves {@code operations}' {@code toolPresetId}s through {@code presets} to their
   * {@code toolId}s, then maps those to the catalog {@code tools} (first-use order, each tool at
   * most once). A dangling preset id skips that row.
   */
  public static List<ToolDto> usedBy(
      List<OperationDto> operations, List<ToolPresetDto> presets, List<ToolDto> tools) {
    // A null operation list gives an empty immutable list. Null presets or tools give empty
    // indexes, so every operation is skipped.
    if (operations == null) {
      return List.of();
    }
    Map<String, ToolPresetDto> presetById = indexById(presets, ToolPresetDto::id);
    Map<String, ToolDto> toolById = indexById(tools, ToolDto::id);
    // Tools are deduplicated by ToolDto equality, keeping the order of first use.
    LinkedHashSet<ToolDto> used = new LinkedHashSet<>();
    for (OperationDto op : operations) {
      ToolDto tool = toolFor(op, presetById, toolById);
      if (tool != null) {
        used.add(tool);
      }
    }
    return new ArrayList<>(used);
  }

  private static <T> Map<String, T> indexById(List<T> items, Function<T, String> id) {
    Map<String, T> byId = new LinkedHashMap<>();
    if (items != null) {
      for (T item : items) {
        // When ids repeat, the later item replaces the earlier one.
        byId.put(id.apply(item), item);
      }
    }
    return byId;
  }

  private static ToolDto toolFor(OperationDto op, Map<String, ToolPresetDto> presetById,
      Map<String, ToolDto> toolById) {
    if (op == null || "group".equals(op.type()) || op.toolPresetId() == null) {
      return null;
    }
    ToolPresetDto preset = presetById.get(op.toolPresetId());
    if (preset == null) {
      return null;
    }
    // A preset whose toolId is not in the catalog yields null, so that operation is skipped.
    return toolById.get(preset.toolId());
  }
}
