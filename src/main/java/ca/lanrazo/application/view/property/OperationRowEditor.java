/*
 * Turns each precomputed form row into one grid row with a matching JavaFX control and the row's
 * help text. Boolean, numeric and editable-enum controls send a single-entry property map for the
 * operation through the update callback. Read-only enum rows show the current value, or the
 * inherited one in grey. The hooks are stored per render call in a field that writeProperty reads
 * at event time, so controls built earlier write through whichever hooks the latest render
 * supplied.
 */
package ca.lanrazo.application.view.property;

import ca.lanrazo.api.dto.OperationDto;

import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import javafx.collections.FXCollections;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Builds the per-property editor rows of the operation inspector's smart form — one row per
 *  descriptor property, by kind: a CheckBox for booleans, a revert-to-inherit TextField for numerics,
 *  an editable ComboBox for editable enums, and a read-only current/(inherited) value for descriptor
 *  enums. Derivation lives in {@link OperationFormModel}; persistence is routed through {@link
 *  OperationPropertiesForm.OperationHooks#onUpdateOperationProperties()}. Package-private. */
final class OperationRowEditor {

    private static final Logger log = LoggerFactory.getLogger(OperationRowEditor.class);

    private final PropertyGrid grid;
    private OperationPropertiesForm.OperationHooks hooks;

    OperationRowEditor(PropertyGrid grid) {
        this.grid = grid;
    }

    void render(OperationDto op, OperationPropertiesForm.OperationHooks hooks, OperationFormModel.Row row) {
        // Overwritten on every row; the owning form passes the same hooks for every row of one
        // render.
        this.hooks = hooks;
        String opId = op.id();
        switch (row.kind()) {
            case BOOL -> grid.addRow(row.label(), boolControl(opId, row), row.help());
            case NUMERIC -> grid.addRow(row.label(), numericControl(opId, row), row.help());
            // Editable enums get a generic writer lambda, so enumPicker itself needs no operation
            // id.
            case ENUM_EDITABLE -> grid.addRow(row.label(),
                enumPicker(row.propertyName(), row.enumValues(), row.enumSeed(),
                    (name, value) -> writeProperty(opId, name, value)), row.help());
            case ENUM_READONLY -> grid.addRow(row.label(),
                readOnlyValue(row.readonlyCurrent(), row.readonlyInherited()), row.help());
        }
    }

    // --- control builders ----------------------------------------------------------

    private CheckBox boolControl(String opId, OperationFormModel.Row row) {
        CheckBox checkBox = new CheckBox();
        checkBox.setSelected(row.boolEffective());
        // Every toggle writes an explicit Boolean, even when it equals the inherited value.
        checkBox.setOnAction(e -> writeProperty(opId, row.propertyName(), checkBox.isSelected()));
        return checkBox;
    }

    private TextField numericControl(String opId, OperationFormModel.Row row) {
        // The text shows only the operation's own value. An inherited value appears as prompt
        // text, which is visible only while the field is empty.
        TextField field = new TextField(row.numericText());
        if (row.numericPrompt() != null) {
            field.setPromptText(row.numericPrompt());
        }
        // Captures the row's numeric type and clearOnBlank flag as they were derived when the row
        // was rendered.
        Runnable commit = () -> commitNumeric(opId, row.propertyName(), row.numericType(),
            field.getText(), row.clearOnBlank());
        field.setOnAction(e -> commit.run());
        field.focusedProperty().addListener((obs, wasFocused, focused) -> {
            if (wasFocused && !focused) {
                commit.run();
            }
        });
        return field;
    }

    private void commitNumeric(String opId, String name, String type, String text,
                               boolean clearOnBlank) {
        // Blank input writes null only when the row allows reverting to the inherited value.
        // Otherwise nothing is written and the stored value stays.
        if (text == null || text.isBlank()) {
            if (clearOnBlank) {
                writeProperty(opId, name, null);
            }
            return;
        }
        try {
            // For example, an int row with " 42 " writes Integer 42, and a double row with "1e-3"
            // writes 0.001. "4.5" on an int row throws, so it is only logged.
            Object value = "int".equals(type)
                ? (Object) Integer.parseInt(text.trim())
                : (Object) Double.parseDouble(text.trim());
            writeProperty(opId, name, value);
        } catch (NumberFormatException e) {
            // ignore invalid input rather than poisoning the declared operation value
            log.debug("ignoring invalid numeric input for {}: {}", name, e.getMessage());
        }
    }

    private ComboBox<String> enumPicker(String name, List<String> values, Object effective,
                                        BiConsumer<String, Object> writer) {
        ComboBox<String> combo = new ComboBox<>(FXCollections.observableArrayList(values));
        // Each raw value is displayed through prettyEnum, while the value stored and sent stays
        // the raw string. fromString returns its input unchanged.
        combo.setConverter(new StringConverter<>() {
            @Override
            public String toString(String raw) {
                return raw == null ? "" : PropertyFormats.prettyEnum(raw);
            }

            @Override
            public String fromString(String display) {
                return display;
            }
        });
        // The seed is pre-selected only when its string form is one of the values; otherwise the
        // combo starts with no selection.
        if (effective != null && values.contains(effective.toString())) {
            combo.setValue(effective.toString());
        }
        // The handler is attached after seeding, so pre-selecting the effective value does not
        // send an update.
        combo.setOnAction(e -> {
            String selected = combo.getValue();
            if (selected != null) {
                writer.accept(name, selected);
            }
        });
        return combo;
    }

    private static Label readOnlyValue(Object current, Object inherited) {
        if (current != null) {
            return new Label(PropertyFormats.displayValue(current));
        }
        if (inherited != null) {
            Label greyed = new Label(PropertyFormats.displayValue(inherited));
            // Grey text marks a value that is inherited rather than set on the operation.
            greyed.setStyle("-fx-text-fill: grey;");
            return greyed;
        }
        // With neither a current nor an inherited value, the row shows an empty label.
        return new Label("");
    }

    private void writeProperty(String opId, String name, Object value) {
        if (hooks.onUpdateOperationProperties() != null) {
            // singletonMap is used because it accepts a null value, which Map.of rejects; a null
            // value is how a numeric row reverts to the inherited value.
            hooks.onUpdateOperationProperties().accept(opId, Collections.singletonMap(name, value));
        }
    }
}
