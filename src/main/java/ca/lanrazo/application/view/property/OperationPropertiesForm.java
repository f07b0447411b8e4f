/*
 * Lays out the operation inspector in a fixed order: header rows, then one row per entry of the
 * derived form model, then the sub-sections the model selects, and finally the entry-point row.
 * The operation type is found by its type string through the hooks' type supplier. An unknown or
 * unavailable type reaches OperationFormModel.build as null, which yields no descriptor rows. The
 * row and section editors share this form's grid and receive the same hooks on each render, and
 * every edit leaves only through those callbacks.
 */
package ca.lanrazo.application.view.property;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.OperationTypeDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/** Renders the selected {@link OperationDto} as a descriptor-driven smart form: a header (name,
 *  type, enabled, tool preset), one editor row per declared property type (via {@link
 *  OperationRowEditor}), and the capability-gated sub-sections (via {@link OperationSectionEditor}).
 *  Row derivation and section resolution live in {@link OperationFormModel}; persistence is routed
 *  through the callbacks on {@link OperationHooks}. Package-private. */
final class OperationPropertiesForm {

    private final PropertyGrid grid;
    private final OperationRowEditor rowEditor;
    private final OperationSectionEditor sectionEditor;
    /**
     * Set by render before any row is built. presetDisplayName, operationType and the header's
     * event handlers read it, the handlers doing so at event time.
     */
    private OperationHooks hooks;

    /** The subset of {@link PropertySheet}'s persistence/lookup callbacks the operation form needs. */
    record OperationHooks(
        Supplier<List<OperationTypeDto>> operationTypes,
        BiConsumer<String, Map<String, Object>> onUpdateOperationProperties,
        BiConsumer<String, TabsSpecDto> onSetOperationTabs,
        PropertySheet.TabPlacement onPickTabs,
        BiConsumer<String, EntryStrategyDto> onSetOpEntryStrategy,
        BiConsumer<String, String> onChangeOperationPreset,
        BiConsumer<String, String> onRenameOperation,
        BiConsumer<String, Boolean> onSetOperationEnabled,
        BiConsumer<String, PathSelectorDto> onSetOperationSelector,
        Consumer<String> onPickEntryPoint,
        Consumer<String> onPickIslands,
        Consumer<String> onPickEdge,
        Function<String, String> presetNameResolver,
        Function<String, String> pathNameResolver
    ) {}

    OperationPropertiesForm(PropertyGrid grid) {
        this.grid = grid;
        this.rowEditor = new OperationRowEditor(grid);
        this.sectionEditor = new OperationSectionEditor(grid);
    }

    void render(OperationDto op, OperationHooks hooks) {
        // This must come first, because the header and the type lookup below read the field.
        this.hooks = hooks;
        renderOperationHeader(op);
        // The type is resolved once per render, and the same form drives both the row loop and the
        // section loop.
        OperationFormModel.Form form = OperationFormModel.build(op, operationType(op.type()));
        for (OperationFormModel.Row row : form.rows()) {
            rowEditor.render(op, hooks, row);
        }
        for (OperationFormModel.Section section : form.sections()) {
            sectionEditor.render(op, hooks, section);
        }
        // The entry-point row always comes last, after every section.
        addEntryPointRow(op);
    }

    private void renderOperationHeader(OperationDto op) {
        TextField nameField = new TextField(op.name());
        // A rename fires on Enter and again on focus loss, so pressing Enter and then leaving the
        // field sends the same name twice.
        nameField.setOnAction(e -> fireRename(op.id(), nameField.getText()));
        nameField.focusedProperty().addListener((obs, wasFocused, focused) -> {
            if (wasFocused && !focused) {
                fireRename(op.id(), nameField.getText());
            }
        });
        grid.addRow("Name", nameField);
        grid.addRow("Type", new Label(op.type()));
        CheckBox enabled = new CheckBox();
        enabled.setSelected(op.enabled());
        enabled.setOnAction(e -> {
            if (hooks.onSetOperationEnabled() != null) {
                hooks.onSetOperationEnabled().accept(op.id(), enabled.isSelected());
            }
        });
        grid.addRow("Enabled", enabled);
        addPresetRow(op);
    }

    private void addPresetRow(OperationDto op) {
        Label name = new Label(presetDisplayName(op.toolPresetId()));
        Button change = new Button("Change...");
        change.setOnAction(e -> {
            if (hooks.onChangeOperationPreset() != null) {
                // The callback receives the operation id and its type string, not the current
                // preset id.
                hooks.onChangeOperationPreset().accept(op.id(), op.type());
            }
        });
        HBox box = new HBox(8, name, change);
        box.setAlignment(Pos.CENTER_LEFT);
        grid.addRow("Tool Preset", box);
    }

    /** Resolves a tool-preset id to its display name: a null id → {@code "(none)"}, a missing
     *  resolver or unresolved id → the raw id. */
    private String presetDisplayName(String presetId) {
        if (presetId == null) {
            return "(none)";
        }
        if (hooks.presetNameResolver() != null) {
            String resolved = hooks.presetNameResolver().apply(presetId);
            if (resolved != null) {
                return resolved;
            }
        }
        return presetId;
    }

    private void addEntryPointRow(OperationDto op) {
        Vec3 entry = op.entryPoint();
        // Only x and y are shown, with two decimals and a dot separator: (12.5, 3.0) becomes
        // "(12.50, 3.00)". The z coordinate is not displayed.
        String text = entry == null
            ? "(none)"
            : String.format(Locale.ROOT, "(%.2f, %.2f)", entry.x(), entry.y());
        Button pick = new Button("Pick...");
        pick.setOnAction(e -> {
            if (hooks.onPickEntryPoint() != null) {
                hooks.onPickEntryPoint().accept(op.id());
            }
        });
        HBox box = new HBox(8, new Label(text), pick);
        box.setAlignment(Pos.CENTER_LEFT);
        grid.addRow("Entry Point", box);
    }

    private void fireRename(String opId, String name) {
        // Null or blank names are never sent, so clearing the field leaves the stored name
        // unchanged.
        if (hooks.onRenameOperation() != null && name != null && !name.isBlank()) {
            hooks.onRenameOperation().accept(opId, name);
        }
    }

    private OperationTypeDto operationType(String type) {
        // Returns null when no supplier is set, when the supplier returns null, or when no type
        // string matches. If several types match, the first one wins.
        if (hooks.operationTypes() == null) {
            return null;
        }
        List<OperationTypeDto> types = hooks.operationTypes().get();
        if (types == null) {
            return null;
        }
        return types.stream().filter(t -> t.type().equals(type)).findFirst().orElse(null);
    }
}
