/*
 * Shows a modal form for a part transform (translate X/Y, one uniform scale, rotation in degrees
 * and a rotation pivot) and turns an OK press into a transform PartModifierDto. The constructor
 * fills the fields from an existing modifier, or from identity values when there is none.
 * seedPivot maps any saved pivot onto the combo box and the custom X/Y fields. The result
 * converter reads the text back with parseOr and parsePositive, and buildPivot and anchorFor turn
 * the combo choice back into a PivotDto. A scale that is not a positive finite number gives a null
 * result, just as Cancel does.
 */
package ca.lanrazo.application.view.dialog;

import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.geometry.PivotDto;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

/**
 * Modal dialog for entering a transform {@link PartModifierDto}: translate,
 * a uniform scale factor and a rotation (degrees about the pivot).
 *
 * <p>The rotation pivot is either one of the part's five bounding-box anchors
 * or a custom coordinate.
 */
public final class TransformDialog extends Dialog<PartModifierDto> {

    /**
     * These labels must match the strings in anchorFor and anchorLabel exactly, and "Custom" is
     * also compared literally in syncPivot, seedPivot and buildPivot.
     */
    private static final List<String> PIVOTS = List.of(
            "Center", "Top Left", "Top Right", "Bottom Left", "Bottom Right", "Custom");

    public TransformDialog(Window owner, PartModifierDto existing) {
        setTitle("Transform Part");
        initOwner(owner);

        // With no existing modifier the fields start at values that leave the part unchanged:
        // translate 0, scale 1 and rotation 0.
        TextField translateX = new TextField(num(existing == null ? null : existing.translateX(), "0"));
        TextField translateY = new TextField(num(existing == null ? null : existing.translateY(), "0"));
        TextField scale = new TextField(num(existing == null ? null : existing.scale(), "1"));
        TextField rotation = new TextField(num(existing == null ? null : existing.rotation(), "0"));

        ComboBox<String> pivot = new ComboBox<>();
        pivot.getItems().addAll(PIVOTS);
        TextField pivotX = new TextField();
        TextField pivotY = new TextField();
        // Seeding happens before the first syncPivot run, so the initial enabled state of the X/Y
        // fields matches the seeded combo value.
        seedPivot(existing == null ? null : existing.pivot(), pivot, pivotX, pivotY);

        // Custom coordinates only matter (and only read back) while "Custom" is
        // selected — disable the fields otherwise so the state is self-evident.
        Runnable syncPivot = () -> {
            boolean custom = "Custom".equals(pivot.getValue());
            pivotX.setDisable(!custom);
            pivotY.setDisable(!custom);
        };
        pivot.setOnAction(e -> syncPivot.run());
        // Runs once now because setOnAction only fires on later selection changes.
        syncPivot.run();

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.setPadding(new Insets(15));
        // A label and its field share one row, and the row index is post-incremented after each
        // field, giving seven rows numbered 0 to 6.
        int row = 0;
        grid.add(new Label("Translate X:"), 0, row);
        grid.add(translateX, 1, row++);
        grid.add(new Label("Translate Y:"), 0, row);
        grid.add(translateY, 1, row++);
        grid.add(new Label("Scale:"), 0, row);
        grid.add(scale, 1, row++);
        grid.add(new Label("Rotation (°):"), 0, row);
        grid.add(rotation, 1, row++);
        grid.add(new Label("Pivot:"), 0, row);
        grid.add(pivot, 1, row++);
        grid.add(new Label("Pivot X:"), 0, row);
        grid.add(pivotX, 1, row++);
        grid.add(new Label("Pivot Y:"), 0, row);
        grid.add(pivotY, 1, row++);

        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        setResultConverter(button -> {
            // Cancel, or closing the window, produces no modifier.
            if (button != ButtonType.OK) return null;
            // Scale is parsed strictly, unlike translate and rotation, which fall back to 0 on
            // blank or unparsable text. For example, rotation "abc" becomes 0, but scale "abc"
            // makes the whole result null.
            Double s = parsePositive(scale.getText());
            if (s == null) return null;   // an invalid or non-positive scale yields no result
            return PartModifierDto.transform(
                    "Transform", true, parseOr(translateX.getText(), 0),
                    parseOr(translateY.getText(), 0), s,
                    parseOr(rotation.getText(), 0),
                    buildPivot(pivot.getValue(), pivotX.getText(), pivotY.getText()));
        });
    }

    /** Selects the anchor combo value (or seeds Custom coordinates) from a saved pivot. */
    private static void seedPivot(PivotDto pivot, ComboBox<String> combo,
                                  TextField x, TextField y) {
        // A saved anchor wins over saved coordinates when both are present.
        if (pivot != null && pivot.anchor() != null) {
            combo.setValue(anchorLabel(pivot.anchor()));
        } else if (pivot != null && (pivot.x() != null || pivot.y() != null)) {
            combo.setValue("Custom");
            // A missing coordinate is shown as "0". For example, a pivot with x 12.5 and no y
            // seeds the fields as "12.5" and "0".
            x.setText(pivot.x() == null ? "0" : Double.toString(pivot.x()));
            y.setText(pivot.y() == null ? "0" : Double.toString(pivot.y()));
        } else {
            // With no pivot at all the combo defaults to Center, which anchorFor also uses for a
            // null label.
            combo.setValue("Center");
        }
    }

    private static PivotDto buildPivot(String label, String xText, String yText) {
        if ("Custom".equals(label)) {
            // A custom pivot carries no anchor, and blank or unparsable coordinate text becomes 0.
            return new PivotDto(null, parseOr(xText, 0), parseOr(yText, 0));
        }
        // An anchor pivot carries no coordinates, so stale text left in the disabled X/Y fields is
        // ignored.
        return new PivotDto(anchorFor(label), null, null);
    }

    private static PivotDto.Anchor anchorFor(String label) {
        // A null label (nothing selected) and any unrecognised label both resolve to CENTER.
        return switch (label == null ? "Center" : label) {
            case "Top Left" -> PivotDto.Anchor.TOP_LEFT;
            case "Top Right" -> PivotDto.Anchor.TOP_RIGHT;
            case "Bottom Left" -> PivotDto.Anchor.BOTTOM_LEFT;
            case "Bottom Right" -> PivotDto.Anchor.BOTTOM_RIGHT;
            default -> PivotDto.Anchor.CENTER;
        };
    }

    private static String anchorLabel(PivotDto.Anchor anchor) {
        // This switch expression has no default, so it only compiles while it covers every Anchor
        // constant; adding a constant forces a label to be added here.
        return switch (anchor) {
            case TOP_LEFT -> "Top Left";
            case TOP_RIGHT -> "Top Right";
            case BOTTOM_LEFT -> "Bottom Left";
            case BOTTOM_RIGHT -> "Bottom Right";
            case CENTER -> "Center";
        };
    }

    private static String num(Double value, String fallback) {
        // Double.toString shows whole values with a decimal point, so a saved scale of 2 appears
        // as "2.0".
        return value == null ? fallback : Double.toString(value);
    }

    private static double parseOr(String text, double fallback) {
        try {
            // Input is trimmed before parsing, and null or blank text returns the fallback. For
            // example, " 3 " gives 3.0 and "" gives the fallback.
            return text == null || text.isBlank() ? fallback : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Double parsePositive(String text) {
        try {
            // Null text makes trim throw, and the RuntimeException catch turns that into null as
            // well, alongside NumberFormatException.
            double value = Double.parseDouble(text.trim());
            // Zero, negative values, NaN and infinities are all rejected. For example, "0" gives
            // null, while " 2.5 " gives 2.5.
            return Double.isFinite(value) && value > 0 ? value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
