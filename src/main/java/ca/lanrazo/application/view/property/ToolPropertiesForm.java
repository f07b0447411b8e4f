/*
 * Appends read-only label rows describing a tool to the shared grid: name, kind, diameter, flute
 * count, shank and overall height in millimetres formatted by PropertyFormats, and the tool number
 * only when it is above zero.
 */
package ca.lanrazo.application.view.property;

import ca.lanrazo.api.dto.library.ToolDto;

import javafx.scene.control.Label;

/** Tool inspector — a read-only summary of the selected tool. */
final class ToolPropertiesForm {

    private final PropertyGrid grid;

    ToolPropertiesForm(PropertyGrid grid) {
        this.grid = grid;
    }

    /**
     * Rows are only appended; the host resets the grid before calling. A tool number of 0 or below
     * adds no row, so such tools show six rows instead of seven.
     */
    void render(ToolDto tool) {
        grid.addRow("Name", new Label(tool.name()));
        grid.addRow("Kind", new Label(PropertyFormats.prettyKind(tool.kind())));
        grid.addRow("Diameter (mm)", new Label(PropertyFormats.formatNumber(tool.diameter())));
        grid.addRow("Flutes", new Label(Integer.toString(tool.flutes())));
        grid.addRow("Shank (mm)", new Label(PropertyFormats.formatNumber(tool.shankWidth())));
        grid.addRow("Overall Height (mm)", new Label(PropertyFormats.formatNumber(tool.overallHeight())));
        if (tool.toolNumber() > 0) {
            grid.addRow("Tool Number", new Label(Integer.toString(tool.toolNumber())));
        }
    }
}
