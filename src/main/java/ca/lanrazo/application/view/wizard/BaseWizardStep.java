package ca.lanrazo.application.view.wizard;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.util.StringConverter;

/**
 * Base for wizard steps laid out as a two-column form: label | control.
 *
 * <p>Each add helper appends one row at {@code grid.getRowCount()}, so rows follow the order of
 * the calls. Headers, descriptions and spacers span both columns. The helpers are meant to be
 * called from subclass constructors; {@link #grid} is ready before they run.
 */
public abstract class BaseWizardStep implements WizardStep {

    private static final Insets ROW_MARGIN = new Insets(4, 0, 4, 0);

    protected final GridPane grid = createGrid();

    private static GridPane createGrid() {
        GridPane pane = new GridPane();
        pane.setHgap(10);
        // No vertical gap: the material steps place rows far down (row 100), and a gap would stand
        // between every empty row above them. Rows added here get their spacing as margins.
        pane.setVgap(0);
        // The dialog's scroll pane fits its height; this keeps the form from being squeezed.
        pane.setMinHeight(Region.USE_PREF_SIZE);
        pane.setPadding(new Insets(10, 5, 10, 5));
        ColumnConstraints labels = new ColumnConstraints();
        labels.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints controls = new ColumnConstraints();
        controls.setHgrow(Priority.ALWAYS);
        pane.getColumnConstraints().addAll(labels, controls);
        return pane;
    }

    @Override
    public Node getContent() {
        return grid;
    }

    protected void addSectionHeader(String text) {
        Label header = new Label(text);
        header.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        addFullRow(header);
    }

    protected void addDescription(String text) {
        Label description = new Label(text);
        description.setWrapText(true);
        description.setMaxWidth(620);
        description.setStyle("-fx-text-fill: #555555;");
        addFullRow(description);
    }

    protected void addSpacing(double px) {
        Region spacer = new Region();
        spacer.setMinHeight(px);
        spacer.setPrefHeight(px);
        addFullRow(spacer);
    }

    protected TextField addTextField(String label, String initial, String prompt) {
        TextField field = new TextField(initial);
        field.setPromptText(prompt);
        addRow(label, field);
        return field;
    }

    /** An editable spinner; typed text is committed when focus leaves it and clamped to the range. */
    protected Spinner<Integer> addIntSpinner(String label, int min, int max, int initial) {
        Spinner<Integer> spinner = new Spinner<>(min, max, initial);
        setUpSpinner(spinner);
        addRow(label, spinner);
        return spinner;
    }

    /** An editable spinner; typed text is committed when focus leaves it and clamped to the range. */
    protected Spinner<Double> addDoubleSpinner(String label, double min, double max, double initial, double step) {
        Spinner<Double> spinner = new Spinner<>(min, max, initial, step);
        setUpSpinner(spinner);
        addRow(label, spinner);
        return spinner;
    }

    protected <T> ComboBox<T> addComboBox(String label, List<T> items, StringConverter<T> converter) {
        ComboBox<T> combo = new ComboBox<>();
        combo.getItems().setAll(items);
        combo.setConverter(converter);
        combo.setMaxWidth(Double.MAX_VALUE);
        addRow(label, combo);
        return combo;
    }

    /** A check box carrying its own label, spanning both columns. */
    protected CheckBox addCheckBox(String label, boolean initial) {
        CheckBox box = new CheckBox(label);
        box.setSelected(initial);
        addFullRow(box);
        return box;
    }

    /** Fails with "&lt;fieldName&gt; is required" when the field is empty or only blanks. */
    protected ValidationResult validateRequired(TextField field, String fieldName) {
        String text = field.getText();
        if (text == null || text.isBlank()) {
            return ValidationResult.fieldError(fieldName, fieldName + " is required");
        }
        return ValidationResult.success();
    }

    private void addRow(String label, Node control) {
        int row = grid.getRowCount();
        Label name = new Label(label);
        GridPane.setMargin(name, ROW_MARGIN);
        GridPane.setMargin(control, ROW_MARGIN);
        grid.add(name, 0, row);
        grid.add(control, 1, row);
    }

    private void addFullRow(Node node) {
        GridPane.setMargin(node, ROW_MARGIN);
        grid.add(node, 0, grid.getRowCount(), 2, 1);
    }

    /**
     * Text that does not parse keeps the spinner's current value, so getValue() is never null; the
     * value factory clamps numbers to its range.
     */
    private static <T> void setUpSpinner(Spinner<T> spinner) {
        spinner.setEditable(true);
        spinner.setPrefWidth(140);
        SpinnerValueFactory<T> factory = spinner.getValueFactory();
        StringConverter<T> defaultConverter = factory.getConverter();
        factory.setConverter(new StringConverter<>() {
            @Override
            public String toString(T value) {
                return defaultConverter.toString(value);
            }

            @Override
            public T fromString(String text) {
                try {
                    T value = defaultConverter.fromString(text);
                    return value != null ? value : factory.getValue();
                } catch (RuntimeException _) {
                    return factory.getValue();
                }
            }
        });
        // A rejected text leaves the value unchanged, so no change event resets the editor.
        spinner.focusedProperty().addListener((obs, was, focused) -> {
            if (!focused) {
                spinner.getEditor().setText(defaultConverter.toString(spinner.getValue()));
            }
        });
    }
}
