/*
 * Defines one call that delivers regenerated toolpath, region, tab and surface layers;
 * DrawingCanvas implements it by passing them to its renderer.
 */
package ca.lanrazo.application.view.canvas;

import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;

import java.util.Map;

/**
 * Narrow write-side contract for receiving regenerated geometry layers.
 */
public interface GeneratedLayersSink {

    /**
     * All four layers arrive together, and DrawingCanvas then schedules one redraw for the next
     * frame rather than drawing immediately.
     */
    void setGeneratedLayers(
            ToolpathGeometryDto toolpathGeometry,
            Map<String, PolygonSetDto> operationRegions,
            Map<String, TabMarkers> operationTabs,
            Map<String, SurfaceGeometryDto> operationSurfaces);
}
