/*
 * Builds a modal form for one dogbone with four fields: kind, tool diameter, material side and
 * fillet ratio. Each field is seeded from an existing modifier or from defaults. Two
 * insertion-ordered maps link display labels to enum values; labelFor and sideLabelFor search them
 * by value to pick the initial labels, and the result converter looks the chosen labels up by key.
 * On OK, both text fields are validated, and any invalid one makes the dialog yield null, just as
 * Cancel does. Otherwise DogboneEdits.withParams builds the result from the parsed values and the
 * existing item, which is null for a new dogbone.
 */
package ca.lanrazo.application.view.dialog;

import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.application.controller.property.DogboneEdits;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

/**
 * Modal dialog for one corner dogbone — kind, tool diameter, material side and the
 * fillet ratio.
 *
 * <p>Pure UI; the resulting modifier is composed by {@link DogboneEdits#withParams}.
 */
public class DogboneDialog extends Dialog<PathModifierDto> {

    /**
     * LinkedHashMap keeps insertion order, so the combo boxes list labels in the order they are
     * put below.
     */
    private static final Map<String, PathModifierDto.Style> KINDS = new LinkedHashMap<>();
    private static final Map<String, PathModifierDto.CutSide> SIDES = new LinkedHashMap<>();

    static {
        KINDS.put("Long wall", PathModifierDto.Style.LONG_WALL);
        KINDS.put("Short wall", PathModifierDto.Style.SHORT_WALL);
        KINDS.put("Horizontal", PathModifierDto.Style.HORIZONTAL);
        KINDS.put("Vertical", PathModifierDto.Style.VERTICAL);
        KINDS.put("Corner", PathModifierDto.Style.CORNER);
        SIDES.put("Inside", PathModifierDto.CutSide.INSIDE);
        SIDES.put("Outside", PathModifierDto.CutSide.OUTSIDE);
    }

    /** 1/8 in, in millimetres. */
    private static final String DEFAULT_DIAMETER = "3.175";
    /**
     * Lies inside the [0, 0.5) range that parseFilletRatio accepts, so the untouched default
     * always passes.
     */
    private static final String DEFAULT_FILLET_RATIO = "0.125";

    /**
     * @param owner    owning window (for modality)
     * @param existing item being edited; {@code null} for a new dogbone
     */
    public DogboneDialog(Window owner, PathModifierDto existing) {
        setTitle("Add Dogbone");
        initOwner(owner);

        ComboBox<String> kind = new ComboBox<>();
        kind.getItems().addAll(KINDS.keySet());
        // The null check is made here because labelFor reads no DTO and cannot handle a missing
        // item itself.
        kind.setValue(existing == null ? "Long wall" : labelFor(existing.style()));

        TextField diameter = new TextField(diameterText(existing));

        ComboBox<String> side = new ComboBox<>();
        side.getItems().addAll(SIDES.keySet());
        side.setValue(sideLabelFor(existing));

        TextField fillet = new TextField(filletText(existing));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.setPadding(new Insets(15));
        grid.add(new Label("Kind:"), 0, 0);
        grid.add(kind, 1, 0);
        grid.add(new Label("Tool Ø (mm):"), 0, 1);
        grid.add(diameter, 1, 1);
        grid.add(new Label("Material:"), 0, 2);
        grid.add(side, 1, 2);
        grid.add(new Label("Fillet ratio:"), 0, 3);
        grid.add(fillet, 1, 3);
        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Any invalid field ends the dialog with an empty result. For example, a diameter of "0"
        // makes parsePositive return null, so no modifier is produced.
        setResultConverter(button -> {
            if (button != ButtonType.OK) return null;
            Double mm = parsePositive(diameter.getText());
            if (mm == null) return null;
            Double filletRatio = parseFilletRatio(fillet.getText());
            if (filletRatio == null) return null;
            // getOrDefault also covers a combo box with no value selected, mapping it to LONG_WALL
            // or INSIDE.
            return DogboneEdits.withParams(existing,
                    KINDS.getOrDefault(kind.getValue(), PathModifierDto.Style.LONG_WALL), mm,
                    SIDES.getOrDefault(side.getValue(), PathModifierDto.CutSide.INSIDE),
                    filletRatio);
        });
    }

    /**
     * Compares enum constants by identity; a style with no label, including null, falls back to
     * "Long wall".
     */
    private static String labelFor(PathModifierDto.Style style) {
        for (Map.Entry<String, PathModifierDto.Style> entry : KINDS.entrySet()) {
            if (entry.getValue() == style) return entry.getKey();
        }
        return "Long wall";
    }

    /**
     * A new dogbone starts as Inside, and any cut side with no label, including null, also ends on
     * "Inside".
     */
    private static String sideLabelFor(PathModifierDto existing) {
        PathModifierDto.CutSide side = existing == null
                ? PathModifierDto.CutSide.INSIDE : existing.cutSide();
        for (Map.Entry<String, PathModifierDto.CutSide> entry : SIDES.entrySet()) {
            if (entry.getValue() == side) return entry.getKey();
        }
        return "Inside";
    }

    private static String diameterText(PathModifierDto existing) {
        return existing != null ? Double.toString(existing.diameter()) : DEFAULT_DIAMETER;
    }

    private static String filletText(PathModifierDto existing) {
        // An existing item with no fillet ratio shows the default rather than a blank field, so
        // saving it stores 0.125.
        return existing != null && existing.filletRatio() != null
                ? Double.toString(existing.filletRatio()) : DEFAULT_FILLET_RATIO;
    }

    private static Double parsePositive(String text) {
        try {
            double value = Double.parseDouble(text.trim());
            // Rejects zero, negatives, NaN and infinities. "Infinity" parses but fails isFinite,
            // and malformed text throws NumberFormatException, which is caught.
            return Double.isFinite(value) && value > 0 ? value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Parse a fillet ratio field: a finite value in [0, 0.5). 0 means no fillet; anything
     * else, or unparsable text, yields {@code null}.
     */
    private static Double parseFilletRatio(String text) {
        try {
            double value = Double.parseDouble(text.trim());
            // The upper bound is exclusive: "0.49" is accepted, while "0.5" parses but returns
            // null.
            return Double.isFinite(value) && value >= 0 && value < 0.5 ? value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
