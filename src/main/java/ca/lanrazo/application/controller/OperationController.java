package ca.lanrazo.application.controller;

import ca.lanrazo.api.dto.OperationCreateDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.OperationTypeDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.application.controller.property.SelectorEditingRules;
import ca.lanrazo.application.geometry.PathArcGeometry;
import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.service.ui.AlertService;
import ca.lanrazo.application.session.ProjectHandle;
import ca.lanrazo.client.error.LanraZoException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates per-operation controls: creating operations and attaching
 * surfaces. Each action runs on the session's background thread, hopping to
 * the fx thread for dialogs and error alerts.
 */
public class OperationController {

    private static final Logger log = LoggerFactory.getLogger(OperationController.class);

    private final ProjectService projectService;
    private SelectionManager selectionManager;

    private final AlertService alertService;

    /** Resolves the preset to apply when creating an operation; empty = none. */
    private Function<String, Optional<String>> presetChooser;

    /** Optional prompt for the surface to attach right after a surface operation is created. */
    private Supplier<Optional<File>> surfaceChooser;

    private Runnable onUIRefreshRequested;
    private Consumer<String> onOperationCreated;

    public OperationController(
            ProjectService projectService,
            SelectionManager selectionManager,
            AlertService alertService) {
        this.projectService = projectService;
        this.selectionManager = selectionManager;
        this.alertService = alertService;
    }

    /** Sets the callback used to pick the preset for a newly-created operation. */
    public void setPresetChooser(Function<String, Optional<String>> presetChooser) {
        this.presetChooser = presetChooser;
    }

    /** Sets the optional prompt shown after a surface operation is created to attach a surface. */
    public void setSurfaceChooser(Supplier<Optional<File>> surfaceChooser) {
        this.surfaceChooser = surfaceChooser;
    }

    /**
     * Creates operations of {@code operationType} against the selected paths.
     * <p>
     * For an island-aware type with several paths selected, the selection is
     * resolved to the <em>outermost</em> paths — those not contained inside any
     * other selected path — and one operation is created per outermost path,
     * with the paths it encloses as its islands. Any other type creates one
     * operation per selected path. With no selection an edge-requiring type
     * creates nothing, while any other type creates one edge-less operation.
     */
    public void createOperation(String operationType) {
        // Every check and the snapshot below run on the calling (fx) thread. Only the creation
        // work is handed to the background.
        ProjectHandle handle = projectService.currentHandle();
        if (handle == null) {
            showError("Open a project before creating an operation.");
            return;
        }
        // Snapshot the ids now so selection changes made while the task is queued don't affect it.
        // Set.copyOf has no defined iteration order, so refs and the created operations don't
        // follow selection order.
        Set<String> selectedPathIds = selectionManager == null
                ? Set.of()
                : Set.copyOf(selectionManager.getSelectedPathIds());
        // Run the classify + create chain off the fx thread, hopping back only
        // for the preset dialog and errors.
        handle.runOnBackground(() -> createOperationOffThread(handle, operationType, selectedPathIds));
    }

    /** Runs off the fx thread: classifies the selection and creates the operation(s). */
    private void createOperationOffThread(
            ProjectHandle handle, String operationType, Set<String> selectedPathIds) {
        OperationTypeDto resolved = OperationTypeResolver
                .resolve(handle.project().operationTypes(), operationType)
                .orElse(null);
        // The lookup also accepts display names and casing variants (see OperationTypeResolver).
        // Empty means nothing in the project's type list matches.
        if (resolved == null) {
            showErrorOnFx(handle, "Unknown operation type: " + operationType);
            return;
        }
        // Selected ids not found in any part are dropped, so refs can be empty even when the
        // selection isn't.
        List<PathRefDto> refs = resolveRefs(handle, selectedPathIds);
        boolean requiresEdge = requiresEdge(resolved);
        if (refs.isEmpty() && requiresEdge) {
            showErrorOnFx(handle, "Select one or more paths before creating an operation.");
            return;
        }
        // An island-aware type makes one operation per outermost path with its
        // enclosed islands; any other type makes one operation per selected path.
        boolean supportsIslands = resolved.capabilities() != null
                && resolved.capabilities().supportsIslands();
        // Bounds are read lazily through the function, so geometry is only fetched when the island
        // partitioning actually runs.
        List<OpSpec> plan = planOperations(refs, supportsIslands, requiresEdge, ref -> pathBounds(handle, ref));
        // The preset is chosen once before the creation loop; the dialog itself
        // shows on the fx thread via choosePresetOnFx.
        String type = resolved.type();
        // The null check must come first because choosePresetOnFx calls presetChooser unguarded.
        // This blocks the background thread until the dialog closes. A failed or interrupted
        // dialog yields no preset (null).
        String presetId = presetChooser == null ? null : choosePresetOnFx(handle, resolved.type()).orElse(null);
        try {
            // Stays null when the plan is empty, which skips both the notification and the surface
            // prompt.
            String lastCreatedId = null;
            for (OpSpec spec : plan) {
                // If a create throws partway through, the operations already created remain and no
                // notification is sent.
                OperationDto created = handle.project().createOperation(new OperationCreateDto(
                        type, resolved.displayName(), null, presetId,
                        spec.edge(), spec.islands(), Map.of(), null));
                lastCreatedId = created.id();
                log.info("Created {} operation {}", type, created.id());
            }
            // Re-enter fx to notify about the last created operation.
            if (lastCreatedId != null && onOperationCreated != null) {
                // The lambda needs an effectively-final copy of the loop variable.
                String createdId = lastCreatedId;
                handle.runOnFx(() -> onOperationCreated.accept(createdId));
            }
            // Right after creating a surface operation, prompt for the surface to
            // attach — re-entering fx for the dialog and attaching off the fx thread.
            if (lastCreatedId != null && UiOperationTypes.isSurfaceType(type)) {
                // Still on the background thread. The dialog runs on fx and the attach happens
                // here, synchronously.
                promptAndAttachSurface(handle, lastCreatedId);
            }
        } catch (LanraZoException e) {
            showErrorOnFx(handle, "Could not create operation: " + e.getMessage());
        }
    }

    /** Shows the preset dialog on the fx thread, waiting for the off-thread caller. */
    private Optional<String> choosePresetOnFx(ProjectHandle handle, String operationType) {
        // Bridges the dialog result from the fx thread back to this waiting background thread.
        // get() blocks until the task queued by runOnFx has run.
        CompletableFuture<Optional<String>> chosen = new CompletableFuture<>();
        handle.runOnFx(() -> {
            try {
                chosen.complete(presetChooser.apply(operationType));
            } catch (RuntimeException e) {
                // A chooser failure reaches get() below as an ExecutionException and is treated as
                // "no preset".
                chosen.completeExceptionally(e);
            }
        });
        try {
            return chosen.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the background executor. The interruption is treated
            // as "no preset".
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (ExecutionException e) {
            log.warn("preset chooser failed", e);
            return Optional.empty();
        }
    }

    /** Attaches a surface file to an operation. */
    public void attachSurface(String operationId, File file) {
        ProjectHandle handle = projectService.currentHandle();
        if (handle == null) {
            showError("Open a project before attaching a surface.");
            return;
        }
        handle.runOnBackground(() -> attachSurfaceOffThread(handle, operationId, file));
    }

    /** Prompts (on the fx thread) for a surface and attaches it off-thread, if one was chosen. */
    private void promptAndAttachSurface(ProjectHandle handle, String operationId) {
        if (surfaceChooser == null) {
            return;
        }
        chooseSurfaceOnFx(handle).ifPresent(file -> attachSurfaceOffThread(handle, operationId, file));
    }

    /** Shows the surface file dialog on the fx thread, waiting for a background caller. */
    private Optional<File> chooseSurfaceOnFx(ProjectHandle handle) {
        CompletableFuture<Optional<File>> chosen = new CompletableFuture<>();
        handle.runOnFx(() -> {
            try {
                chosen.complete(surfaceChooser.get());
            } catch (RuntimeException e) {
                chosen.completeExceptionally(e);
            }
        });
        try {
            // get() blocks until the surface dialog returns. Failure or interruption means no
            // surface is attached.
            return chosen.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (ExecutionException e) {
            log.warn("surface chooser failed", e);
            return Optional.empty();
        }
    }

    private void attachSurfaceOffThread(ProjectHandle handle, String operationId, File file) {
        try {
            // Passes an absolute path, so a relative File is resolved against this process's
            // working directory.
            handle.project().attachSurface(operationId, file.getAbsolutePath(), null);
            log.info("Attached surface {} to operation {}", file.getName(), operationId);
        } catch (LanraZoException e) {
            showErrorOnFx(handle, "Could not attach surface: " + e.getMessage());
        }
    }

    /**
     * Whether an operation of this type needs a selected edge path — true unless
     * the type's capabilities declare otherwise, and always false for
     * selector-capable types ({@link SelectorEditingRules#isSelectorCapable}).
     */
    static boolean requiresEdge(OperationTypeDto resolved) {
        // A type with no capabilities is treated as requiring an edge.
        boolean declared = resolved.capabilities() == null || resolved.capabilities().requiresEdge();
        return declared && !SelectorEditingRules.isSelectorCapable(resolved);
    }

    /**
     * One operation to create: the edge it machines and its island paths.
     * {@code edge == null} is the edge-less case (no selection for a type that
     * does not require an edge).
     */
    record OpSpec(PathRefDto edge, List<PathRefDto> islands) {
    }

    /**
     * Plans the operations for the selection. With no selection an edge-requiring
     * type creates nothing while any other type creates one edge-less operation.
     * An island-aware type with several selected paths gets one operation per
     * <em>outermost</em> path — those not enclosed by any other selected path —
     * with the paths it encloses as its islands. Otherwise each selected path
     * becomes its own operation without islands.
     */
    static List<OpSpec> planOperations(List<PathRefDto> refs, boolean supportsIslands,
                                       boolean requiresEdge, Function<PathRefDto, double[]> boundsOf) {
        if (refs.isEmpty()) {
            // A type that needs no edge still gets exactly one operation, with a null edge.
            return requiresEdge ? List.of() : List.of(new OpSpec(null, List.of()));
        }
        // An island-aware type with several selected paths is partitioned into
        // outermost edges and their islands (a single selection falls through below).
        if (supportsIslands && refs.size() != 1) {
            // Bounds are read once per ref, because the nesting checks below compare every pair
            // (n² lookups).
            Map<PathRefDto, double[]> bounds = new LinkedHashMap<>();
            for (PathRefDto ref : refs) {
                bounds.put(ref, boundsOf.apply(ref));
            }
            List<OpSpec> specs = new ArrayList<>();
            for (PathRefDto ref : refs) {
                // Example: A=[0,0,100,100], B=[10,10,20,20], D=[12,12,15,15] inside B. Only A is
                // outermost, giving one operation with islands [B, D]. Islands include every
                // enclosed path, not just direct children.
                if (isOutermost(ref, refs, bounds)) {
                    specs.add(new OpSpec(ref, islandsOf(ref, refs, bounds)));
                }
            }
            return specs;
        }
        // One operation per selected path, each without islands.
        return refs.stream().map(ref -> new OpSpec(ref, List.of())).toList();
    }

    private static boolean isOutermost(PathRefDto ref, List<PathRefDto> refs,
                                       Map<PathRefDto, double[]> bounds) {
        double[] b = bounds.get(ref);
        // Equal refs are skipped. Two different paths with identical boxes never enclose each
        // other (the area must be strictly larger), so both are outermost.
        return refs.stream().noneMatch(o -> !o.equals(ref) && encloses(bounds.get(o), b));
    }

    private static List<PathRefDto> islandsOf(PathRefDto edge, List<PathRefDto> refs,
                                              Map<PathRefDto, double[]> bounds) {
        double[] e = bounds.get(edge);
        return refs.stream()
                .filter(o -> !o.equals(edge) && encloses(e, bounds.get(o)))
                .toList();
    }

    /** True when {@code a} strictly encloses {@code b} (larger bbox containing it). */
    private static boolean encloses(double[] a, double[] b) {
        // Boxes are [minX, minY, maxX, maxY]. Containment alone allows equal boxes; the area test
        // makes it strict.
        return a[0] <= b[0] && a[1] <= b[1] && a[2] >= b[2] && a[3] >= b[3]
                && bboxArea(a) > bboxArea(b);
    }

    private static double bboxArea(double[] b) {
        // abs keeps the area non-negative even if min and max are swapped.
        return Math.abs(b[2] - b[0]) * Math.abs(b[3] - b[1]);
    }

    /** Maps the selected path ids to their path refs by scanning all parts. */
    private List<PathRefDto> resolveRefs(ProjectHandle handle, Set<String> pathIds) {
        List<PathRefDto> refs = new ArrayList<>();
        for (String pathId : pathIds) {
            for (ProjectStateDto.PartStateDto part : handle.project().parts()) {
                for (PathDto path : part.paths()) {
                    // There is no break, so an id found in several parts yields one ref per part.
                    if (path.id().equals(pathId)) {
                        refs.add(new PathRefDto(part.part().id(), pathId));
                    }
                }
            }
        }
        return refs;
    }

    /** A path's XY bounds for nesting classification; a zero box when it can't be read. */
    private double[] pathBounds(ProjectHandle handle, PathRefDto ref) {
        try {
            PathGeometryDto geometry = handle.project().pathGeometry(ref.partId(), ref.pathId());
            double[] b = PathArcGeometry.bounds(geometry);
            // An unreadable path gets a zero box at the origin. Any selected box of positive area
            // that spans the origin encloses it, so the path becomes that box's island.
            return b == null ? new double[]{0, 0, 0, 0} : b;
        } catch (RuntimeException e) {
            log.debug("could not read geometry for path {}: {}", ref.pathId(), e.getMessage());
            return new double[]{0, 0, 0, 0};
        }
    }

    public void refreshOperationPaths() {
        // Does nothing when no refresh callback is set.
        requestUIRefresh();
    }

    private void showError(String message) {
        alertService.showError("Error", message);
    }

    /** Surfaces an error alert on the fx thread — for use from the off-thread backends. */
    private void showErrorOnFx(ProjectHandle handle, String message) {
        // Background callers must route alerts through fx, because the alert service shows UI.
        handle.runOnFx(() -> showError(message));
    }

    private void requestUIRefresh() {
        if (onUIRefreshRequested != null) {
            onUIRefreshRequested.run();
        }
    }

    public void setOnUIRefreshRequested(Runnable callback) {
        this.onUIRefreshRequested = callback;
    }

    public void setOnOperationCreated(Consumer<String> callback) {
        this.onOperationCreated = callback;
    }

    public void setSelectionManager(SelectionManager selectionManager) {
        this.selectionManager = selectionManager;
    }
}
