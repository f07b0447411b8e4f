/*
 * Forwards each property-sheet edit to an OperationEditor, then runs one optional hook. Every
 * public method calls the editor first and the hook second, so the hook fires once the editor call
 * returns; with HandleOperationEditor that is after the mutation is handed to the background
 * runner.
 */
package ca.lanrazo.application.controller.property;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;

import java.util.Map;
import java.util.Objects;

/**
 * Wires the property-sheet edits to an {@link OperationEditor} and fires a single
 * hook after each. Stateless beyond the editor and the hook.
 */
public final class PropertySheetController {

    private final OperationEditor editor;
    /** Hook fired after every edit. */
    private Runnable onApplied;

    public PropertySheetController(OperationEditor editor) {
        // A null editor fails here at construction instead of on the first edit.
        this.editor = Objects.requireNonNull(editor, "editor");
    }

    /** Hook fired after an edit is handed to the editor. */
    public void setOnApplied(Runnable onApplied) {
        // Only one hook is kept: a later call replaces it, and null turns it off.
        this.onApplied = onApplied;
    }

    public void updateOperationProperties(String operationId, Map<String, Object> properties) {
        editor.updateProperties(operationId, properties);
        // The hook still runs when the editor skipped the edit, for example HandleOperationEditor
        // with no project open.
        applied();
    }

    public void setOperationTabs(String operationId, TabsSpecDto tabs) {
        editor.setTabs(operationId, tabs);
        applied();
    }

    public void setOperationEntryStrategy(String operationId, EntryStrategyDto strategy) {
        editor.setEntryStrategy(operationId, strategy);
        applied();
    }

    public void renameOperation(String operationId, String newName) {
        editor.rename(operationId, newName);
        applied();
    }

    public void setOperationEnabled(String operationId, boolean enabled) {
        editor.setEnabled(operationId, enabled);
        applied();
    }

    public void setOperationSelector(String operationId, PathSelectorDto selector) {
        editor.setSelector(operationId, selector);
        applied();
    }

    public void setOperationToolPreset(String operationId, String toolPresetId) {
        editor.setToolPreset(operationId, toolPresetId);
        applied();
    }

    private void applied() {
        // Null here means no hook was set or it was cleared, so edits simply run without
        // notification.
        if (onApplied != null) {
            onApplied.run();
        }
    }
}
