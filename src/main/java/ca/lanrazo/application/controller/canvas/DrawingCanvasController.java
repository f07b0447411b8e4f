/*
 * Handles canvas input for a CanvasModel. It covers click and marquee selection, picking entry
 * points, edges, islands, dogbone corners and manual tabs, and committing part drags as transform
 * modifiers. Geometric lookups go to CanvasHitTester and pick bookkeeping to PickSessions, and
 * each edit is written back through CanvasModel setters. Collaborators arrive through setters
 * after construction, and most handlers do nothing while the model is unset. Generated layers are
 * computed on the fetch executor and delivered to the GeneratedLayersSink through the FX executor.
 */
package ca.lanrazo.application.controller.canvas;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.OperationTargetDto;
import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.api.dto.geometry.PivotDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.application.controller.SelectionManager;
import ca.lanrazo.application.controller.VisibilityManager;
import ca.lanrazo.application.controller.property.DogboneEdits;
import ca.lanrazo.application.controller.property.PartModifierStack;
import ca.lanrazo.application.controller.property.PathModifierStack;
import ca.lanrazo.application.view.canvas.CanvasInputHandler;
import ca.lanrazo.application.view.canvas.CanvasModel;
import ca.lanrazo.application.view.canvas.GeneratedLayersSink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DrawingCanvasController implements CanvasInputHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DrawingCanvasController.class);

    private CanvasModel model;
    private SelectionManager selectionManager;
    private VisibilityManager visibilityManager;
    private GeneratedLayersSink generatedLayersSink;
    /**
     * Called after selection handlers and part drags; may stay null.
     */
    private Runnable onSelectionChanged;

    /**
     * Defaults to a one-thread daemon executor. dispose() acts on whichever executor is set at
     * that time.
     */
    private Executor fetchExecutor = defaultFetchExecutor();
    /**
     * Results of a background fetch are handed back through this executor.
     */
    private Executor fxExecutor = Platform::runLater;

    /**
     * Pick state shared by the pick handlers; cancelPick delegates to its cancel().
     */
    private final PickSessions pickSessions = new PickSessions();
    /**
     * The region debug dump takes the lanrazo.debug.region system property, read once when the
     * controller is created.
     */
    private final GeneratedLayersFetcher generatedLayersFetcher = new GeneratedLayersFetcher(
            new RegionDebugDump(System.getProperty("lanrazo.debug.region")));

    public void setModel(CanvasModel model) { this.model = model; }
    public void setSelectionManager(SelectionManager selectionManager) { this.selectionManager = selectionManager; }
    public void setVisibilityManager(VisibilityManager visibilityManager) { this.visibilityManager = visibilityManager; }
    public void setGeneratedLayersSink(GeneratedLayersSink generatedLayersSink) { this.generatedLayersSink = generatedLayersSink; }
    public void setOnSelectionChanged(Runnable onSelectionChanged) { this.onSelectionChanged = onSelectionChanged; }

    public void setFetchExecutor(Executor fetchExecutor) { this.fetchExecutor = fetchExecutor; }
    public void setFxExecutor(Executor fxExecutor) { this.fxExecutor = fxExecutor; }

    @Override
    public Optional<String> hitTestPart(double worldX, double worldY, double worldTolerance) {
        // Uses the same nearest-path test as clickSelect, reduced to the owning part id.
        return CanvasHitTester.hitTest(model, visibilityManager, worldX, worldY, worldTolerance)
                .map(CanvasHitTester.CanvasHit::partId);
    }

    @Override
    public void clickSelect(double worldX, double worldY, double worldTolerance, boolean additive) {
        // Without a selection manager, nothing changes and no callback fires. A null model makes
        // the hit empty, so a non-additive click then clears the selection.
        if (selectionManager == null) return;
        Optional<CanvasHitTester.CanvasHit> hit = CanvasHitTester.hitTest(
                model, visibilityManager, worldX, worldY, worldTolerance);
        CanvasSelection.applyClick(selectionManager, hit, additive);
        // Fires even when an additive click hit nothing and the selection stayed the same.
        fireSelectionChanged();
    }

    @Override
    public void selectInWorldRect(double minX, double minY, double maxX, double maxY) {
        if (selectionManager == null || model == null) return;
        List<String> pathIds = CanvasHitTester.pathsInRect(model, visibilityManager, minX, minY, maxX, maxY);
        // Logged at info level on every marquee, including the full id list.
        LOG.info("MARQUEE rect=({},{})..({},{}) matched {} paths: {}",
                minX, minY, maxX, maxY, pathIds.size(), pathIds);
        CanvasSelection.applyRect(selectionManager, pathIds);
        fireSelectionChanged();
    }

    @Override
    public void pickEntryPoint(String operationId, double worldX, double worldY) {
        if (model == null || operationId == null) return;
        // Stored at z = 0 with no hit test, so any world position is accepted.
        model.setOperationEntryPoint(operationId, new Vec3(worldX, worldY, 0.0));
    }

    @Override
    public void pickEdge(String operationId, double worldX, double worldY, double worldTolerance) {
        if (model == null || operationId == null) return;
        Optional<CanvasHitTester.CanvasHit> hit = CanvasHitTester.hitTest(
                model, visibilityManager, worldX, worldY, worldTolerance);
        // A miss leaves the operation's target unchanged.
        if (hit.isEmpty()) return;
        PathRefDto edge = new PathRefDto(hit.get().partId(), hit.get().pathId());
        // The target carries only the edge; its islands part is null.
        model.setOperationTarget(operationId, new OperationTargetDto(edge, null));
    }

    @Override
    public void pickIsland(String operationId, double worldX, double worldY, double worldTolerance) {
        if (model == null || operationId == null) return;
        Optional<CanvasHitTester.CanvasHit> hit = CanvasHitTester.hitTest(
                model, visibilityManager, worldX, worldY, worldTolerance);
        if (hit.isEmpty()) return;
        PathRefDto ref = new PathRefDto(hit.get().partId(), hit.get().pathId());
        // PickSessions combines the hit with the islands already on the operation. The result is
        // written with a null edge.
        List<PathRefDto> islands = pickSessions.pickIsland(
                operationId, ref, CanvasHitTester.currentIslands(model, operationId));
        model.setOperationTarget(operationId, new OperationTargetDto(null, islands));
    }

    @Override
    public void pickCorner(String pathId, int layerIndex, double worldX, double worldY, double worldTolerance) {
        if (model == null || pathId == null) return;
        PathDto path = CanvasHitTester.pathDtoOf(model, pathId);
        if (path == null) return;
        List<PathModifierDto> layers = PathModifierStack.layers(path);
        // A layer index out of range ignores the click.
        if (layerIndex < 0 || layerIndex >= layers.size()) return;
        PathModifierDto layer = layers.get(layerIndex);
        List<Vec3> markers = pickSessions.pickCorner(
                pathId, layerIndex, worldX, worldY, worldTolerance, DogboneEdits.corners(layer));
        // Copies the layer list and replaces only the chosen layer, so the other modifier layers
        // keep their order and content.
        List<PathModifierDto> updated = new ArrayList<>(layers);
        updated.set(layerIndex, DogboneEdits.withCorners(layer, markers));
        model.setPathModifiers(pathId, updated);
    }

    @Override
    public void pickTab(String operationId, double worldX, double worldY, double worldTolerance,
            double width, double height) {
        if (model == null || operationId == null) return;
        // Only positions already in manual mode feed the pick. The tabs are then always rewritten
        // as manual with the given width and height, even if the operation used another mode
        // before.
        List<Vec3> positions = pickSessions.pickTab(
                operationId, worldX, worldY, worldTolerance,
                CanvasHitTester.currentManualTabs(model, operationId));
        model.setOperationTabs(operationId, new TabsSpecDto("manual", null, width, height, positions));
    }

    @Override
    public void cancelPick() {
        pickSessions.cancel();
    }

    @Override
    public void commitPartDrag(String partId, double worldDeltaX, double worldDeltaY) {
        if (model == null || partId == null) return;
        PartDto part = CanvasHitTester.findPart(model, partId);
        if (part == null) return;
        List<PartModifierDto> layers = PartModifierStack.layers(part);
        // When a transform layer exists, the first one is replaced at its index by a shifted copy;
        // otherwise a new layer is pushed below.
        int transformIndex = PartTransforms.firstTransformIndex(layers);
        if (transformIndex >= 0) {
            model.updatePartModifier(partId, transformIndex,
                    PartTransforms.shiftTransform(layers.get(transformIndex), worldDeltaX, worldDeltaY));
        } else {
            // No transform layer yet: push one carrying the drag offset.
            model.pushPartModifier(partId, PartModifierDto.transform(
                    "Transform", true, worldDeltaX, worldDeltaY, 1.0, 0.0,
                    new PivotDto(PivotDto.Anchor.CENTER, null, null)));
        }
        // The selection callback fires after a drag as well.
        fireSelectionChanged();
    }

    private void fireSelectionChanged() {
        if (onSelectionChanged != null) onSelectionChanged.run();
    }

    public void refreshGenerated() {
        // Reading the fields into locals makes the background task use the model and sink present
        // at call time, even if setters replace them later.
        CanvasModel current = model;
        GeneratedLayersSink sink = generatedLayersSink;
        // With no sink there is nothing to deliver, so no work is queued.
        if (sink == null) return;
        // A null model clears the layers at once, on the calling thread.
        if (current == null) {
            clearGenerated();
            return;
        }
        // Snapshots the operations on the calling thread; List.copyOf throws if the list contains
        // a null.
        List<OperationDto> operations = List.copyOf(current.operations());
        ProjectDto project = current.projectDto();
        // Compute off the FX thread, then hand the result back to it.
        fetchExecutor.execute(() -> {
            GeneratedLayersFetcher.GeneratedLayers layers =
                    generatedLayersFetcher.compute(current, operations, project);
            // Only the sink update runs on the FX executor; the computation above stays on the
            // fetch thread.
            fxExecutor.execute(() -> sink.setGeneratedLayers(layers.geometry(), layers.regions(),
                    layers.tabs(), layers.surfaces()));
        });
    }

    public void clearGenerated() {
        if (generatedLayersSink != null) {
            // Sends null geometry and fresh empty maps for regions, tabs and surfaces.
            generatedLayersSink.setGeneratedLayers(
                    null, new HashMap<>(), new HashMap<>(), new HashMap<>());
        }
    }

    public void dispose() {
        if (fetchExecutor instanceof ExecutorService svc) {
            // shutdownNow interrupts a running fetch and drops queued ones. A fetch that has
            // already finished may still post its result to the FX executor.
            svc.shutdownNow();
        }
    }

    private static Executor defaultFetchExecutor() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "lanrazo-canvas-fetch");
            // Daemon status keeps a pending fetch from holding the JVM open at exit.
            t.setDaemon(true);
            return t;
        });
    }

}
