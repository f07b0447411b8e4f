package ca.lanrazo.application.controller.library;

import ca.lanrazo.api.dto.OperationDto;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Which presets a project's operations reference. A preset is "in the project" iff ≥1 real
 * operation's {@code toolPresetId} references it; group entries are skipped.
 */
public final class ProjectPresetUsage {

  private ProjectPresetUsage() {}

  /** The preset ids referenced by {@code operations}, in first-seen (operation) order. */
  public static Set<String> usedPresetIds(List<OperationDto> operations) {
    // The LinkedHashSet drops repeated ids and keeps first-seen order. A null list yields an empty
    // set.
    LinkedHashSet<String> ids = new LinkedHashSet<>();
    if (operations != null) {
      for (OperationDto op : operations) {
        if (isRealWithPreset(op)) {
          ids.add(op.toolPresetId());
        }
      }
    }
    return ids;
  }

  /**
   * The {@code toolPresetId} of the last real operation in list order that has one, or
   * {@code null} when none does.
   */
  public static String lastUsedPresetId(List<OperationDto> operations) {
    String last = null;
    if (operations != null) {
      // The whole list is scanned so that the last match wins. A null or empty list gives null.
      for (OperationDto op : operations) {
        if (isRealWithPreset(op)) {
          last = op.toolPresetId();
        }
      }
    }
    return last;
  }

  private static boolean isRealWithPreset(OperationDto op) {
    // Null entries are skipped.
    return op != null && !"group".equals(op.type()) && op.toolPresetId() != null;
  }
}
