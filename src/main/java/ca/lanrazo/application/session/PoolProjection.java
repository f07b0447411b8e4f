/*
 * Keeps two private backing lists and hands out unmodifiable views of them. swap diffs each
 * backing list by id through ObservableReconcile rather than replacing it, so the same view
 * instances serve for the whole lifetime and observers see only the changes.
 */
package ca.lanrazo.application.session;

import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Stable observable lists of the tool pool's presets and tools, reconciled in place on each
 * {@link #swap} and exposed read-only.
 */
final class PoolProjection {

    private final ObservableList<ToolPresetDto> presetsList = FXCollections.observableArrayList();
    private final ObservableList<ToolDto> toolsList = FXCollections.observableArrayList();
    private final ObservableList<ToolPresetDto> presetsView = FXCollections.unmodifiableObservableList(presetsList);
    private final ObservableList<ToolDto> toolsView = FXCollections.unmodifiableObservableList(toolsList);

    ObservableList<ToolPresetDto> presets() {
        return presetsView;
    }

    ObservableList<ToolDto> tools() {
        return toolsView;
    }

    /**
     * Presets are reconciled before tools, so a presets listener that reads tools() during this
     * call still sees the old tools.
     */
    void swap(List<ToolPresetDto> presets, List<ToolDto> tools) {
        ObservableReconcile.reconcile(presetsList, presets, ToolPresetDto::id);
        ObservableReconcile.reconcile(toolsList, tools, ToolDto::id);
    }
}
