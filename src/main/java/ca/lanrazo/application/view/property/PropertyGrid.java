/*
 * Fills one two-column GridPane from top to bottom, with rowIndex tracking the next free row.
 * addRow places a label in column 0 and a value node in column 1, while full-width rows and
 * section headers span both columns, and each call advances one row. reset empties the grid back
 * to row 0 so it can be refilled, and pane() exposes it for placing in a layout.
 */
package ca.lanrazo.application.view.property;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/** Row-by-row builder for a two-column label/value GridPane. */
final class PropertyGrid {
    private final GridPane grid = new GridPane();
    /**
     * Only reset moves this back to zero.
     */
    private int rowIndex;

    PropertyGrid() {
        grid.setHgap(10);
        grid.setVgap(4);
        grid.setPadding(new Insets(10));
        // Label column sizes to the longest label; value column expands.
        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setMinWidth(Region.USE_COMPUTED_SIZE);
        ColumnConstraints valueCol = new ColumnConstraints();
        valueCol.setHgrow(Priority.ALWAYS);
        valueCol.setFillWidth(true);
        grid.getColumnConstraints().addAll(labelCol, valueCol);
    }

    GridPane pane() { return grid; }

    void reset() {
        // Column constraints survive a reset; only the rows are removed.
        grid.getChildren().clear();
        rowIndex = 0;
    }

    void addRow(String label, Node value) {
        addRow(label, value, null);
    }

    /**
     * Add a labeled row. When {@code help} is non-blank, it is shown as a
     * tooltip on both the label and the value control.
     */
    void addRow(String label, Node value, String help) {
        Label labelNode = new Label(label);
        // Keeps labels from being truncated when the grid gets narrow.
        labelNode.setMinWidth(Region.USE_PREF_SIZE);
        if (help != null && !help.isBlank()) {
            // A single tooltip is shared by the label and the value, but only values that are
            // Controls can show it.
            Tooltip tip = new Tooltip(help);
            labelNode.setTooltip(tip);
            if (value instanceof Control control) {
                control.setTooltip(tip);
            }
        }
        grid.add(labelNode, 0, rowIndex);
        grid.add(value, 1, rowIndex);
        rowIndex++;
    }

    void addFullWidthRow(Node node) {
        grid.add(node, 0, rowIndex, 2, 1);
        rowIndex++;
    }

    void addSectionHeader(String text) {
        Label header = new Label(text);
        header.setStyle("-fx-font-weight: bold; -fx-padding: 6 0 0 0;");
        grid.add(header, 0, rowIndex, 2, 1);
        rowIndex++;
    }
}
