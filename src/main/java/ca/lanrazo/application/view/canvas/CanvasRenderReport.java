/*
 * Builds the canvas's plain-text render diagnostic by gathering operation labels, toolpath moves
 * and the pointer's world position, then handing them with the viewport's pan, zoom and size to
 * RenderDiagnostics.report for formatting.
 */
package ca.lanrazo.application.view.canvas;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.toolpath.ToolMoveDto;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;
import ca.lanrazo.application.geometry.RenderDiagnostics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Builds the plain-text render diagnostic for the drawing canvas. */
final class CanvasRenderReport {

    private CanvasRenderReport() {}

    static String text(CanvasModel model, Map<String, PolygonSetDto> operationRegions,
                       ToolpathGeometryDto cachedToolpath, CanvasViewport vp, double width, double height,
                       double lastPointerCanvasX, double lastPointerCanvasY) {
        if (model == null) return "no model bound to canvas";
        // Maps each operation id to a "name (type)" label; if two operations share an id, the
        // later one's label wins because put overwrites.
        Map<String, String> operationLabels = new HashMap<>();
        for (OperationDto op : model.operations()) {
            operationLabels.put(op.id(), op.name() + " (" + op.type() + ")");
        }
        // A missing toolpath becomes an empty move list, so the report is still built.
        List<ToolMoveDto> moves = cachedToolpath == null ? List.of() : cachedToolpath.moves();
        // A NaN pointer position, meaning no pointer movement yet, stays NaN instead of going
        // through the viewport conversion.
        double mouseWorldX = Double.isNaN(lastPointerCanvasX) ? Double.NaN : vp.screenToWorldX(lastPointerCanvasX);
        double mouseWorldY = Double.isNaN(lastPointerCanvasY) ? Double.NaN : vp.screenToWorldY(lastPointerCanvasY);
        return RenderDiagnostics.report(model.parts(), model::geometryOf,
            operationRegions, operationLabels,
            moves,
            vp.panX(), vp.panY(), vp.zoom(), width, height,
            mouseWorldX, mouseWorldY);
    }
}
