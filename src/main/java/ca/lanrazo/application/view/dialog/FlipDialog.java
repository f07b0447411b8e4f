package ca.lanrazo.application.view.dialog;

import ca.lanrazo.api.dto.PartModifierDto;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

/**
 * Modal dialog for a flip — picks the mirror axis, across X or across Y.
 *
 * <p>Keep this dialog UI-only. The result converter returns the selected axis.
 */
public class FlipDialog extends Dialog<PartModifierDto.Axis> {

    private static final String ACROSS_X = "Across X axis";
    private static final String ACROSS_Y = "Across Y axis";

    /**
     * @param owner    owning window (for modality)
     * @param existing if non-null, pre-select its axis; null for a fresh add
     */
    public FlipDialog(Window owner, PartModifierDto.Axis existing) {
        setTitle("Add Flip");
        initOwner(owner);

        ComboBox<String> axis = new ComboBox<>();
        axis.getItems().addAll(ACROSS_X, ACROSS_Y);
        // Both null and X pre-select "Across X".
        axis.setValue(existing == PartModifierDto.Axis.Y ? ACROSS_Y : ACROSS_X);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.setPadding(new Insets(15));
        grid.add(new Label("Mirror:"), 0, 0);
        grid.add(axis, 1, 0);
        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        setResultConverter(button -> {
            if (button != ButtonType.OK) return null;
            // Only an exact match of the ACROSS_Y label gives Y; any other value, including null,
            // gives X, so the labels must stay equal to the combo items.
            return ACROSS_Y.equals(axis.getValue()) ? PartModifierDto.Axis.Y : PartModifierDto.Axis.X;
        });
    }
}
