package ca.lanrazo.application.controller.library;

import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.application.service.ToolService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Presentation brain of the tool library dialog.
 *
 * <p>Owns the tree-shaping logic and every tool/preset mutation; dialogs only render. The
 * service call happens on the {@code background} executor and the result is marshalled back
 * via the {@code fx} executor. No JavaFX controls are referenced directly — everything flows
 * through callbacks driven by {@code Executor}s.
 *
 * @see ToolService
 */
public class ToolLibraryController {

    /**
     * This sets the insertion order of the category map and must match
     * ToolPresetSelectionController's list. A kind left out here would still appear, appended
     * after these.
     */
    private static final List<ToolKind> CATEGORY_ORDER = List.of(
            ToolKind.FLAT_ENDMILL, ToolKind.BALL_ENDMILL, ToolKind.VBIT,
            ToolKind.TAPERED_BALL, ToolKind.BURR, ToolKind.LASER);

    private final ToolService service;
    private final Executor background;
    private final Executor fx;

    /** Invoked on the FX executor when a background service call fails. */
    private Consumer<Throwable> onError = t -> {};

    public ToolLibraryController(final ToolService service, final Executor background, final Executor fx) {
        this.service = service;
        this.background = background;
        this.fx = fx;
    }

    /** Sets the error sink; {@code null} restores the no-op sink. */
    public void setOnError(final Consumer<Throwable> handler) {
        this.onError = handler == null ? t -> {} : handler;
    }

    /**
     * Change hooks: the service notification is dispatched onto the FX executor so the subscriber
     * can re-fetch and re-render.
     */
    public void setOnToolsChanged(final Runnable callback) {
        // Whatever thread the service notifies on, the callback runs through fx.
        service.setOnToolsChanged(() -> fx.execute(callback));
    }

    public void setOnPresetsChanged(final Runnable callback) {
        service.setOnPresetsChanged(() -> fx.execute(callback));
    }

    // ---------------------------------------------------------- data — reads

    /** Non-empty categories in canonical order, each holding its tools in service order. */
    public Map<String, List<ToolDto>> toolsByCategory() {
        final Map<String, List<ToolDto>> byCategory = new LinkedHashMap<>();
        for (final ToolKind kind : CATEGORY_ORDER) {
            // Pre-seeding fixes the group order to CATEGORY_ORDER regardless of the order in which
            // tools arrive.
            byCategory.put(kind.category(), new ArrayList<>());
        }
        // Reads call the service on the caller's thread, unlike the writes below.
        for (final ToolDto tool : service.listTools()) {
            final String category = ToolKind.fromDiscriminator(tool.kind()).category();
            byCategory.computeIfAbsent(category, c -> new ArrayList<>()).add(tool);
        }
        // Removing through the values view drops the empty categories' keys as well.
        byCategory.values().removeIf(List::isEmpty);
        return byCategory;
    }

    /** Presets for a tool, as listed by the service. */
    public List<ToolPresetDto> presetsForTool(final String toolId) {
        return service.listPresetsForTool(toolId);
    }

    /** All material names known to the service. */
    public List<String> materialNames() {
        return service.materialNames();
    }

    // ---------------------------------------------------------- data — writes
    // Each mutation hops to `background`, performs the service call, marshals the result to
    // `fx`, and routes any RuntimeException to `onError`.

    public void createTool(final ToolKind kind, final Consumer<ToolDto> onCreated) {
        // The default form is built and converted inside the background task too.
        run(() -> service.createTool(ToolForms.toWriteDto(ToolForms.defaultFor(kind))), onCreated);
    }

    public void saveTool(final String id, final ToolFormData form, final Consumer<ToolDto> onSaved) {
        run(() -> service.updateTool(id, ToolForms.toWriteDto(form)), onSaved);
    }

    public void duplicateTool(final ToolDto source, final Consumer<ToolDto> onCreated) {
        run(() -> {
            // " (copy)" is appended to the name, so "Drill" becomes "Drill (copy)". The source's
            // own origin ids are replaced by its id alone.
            final ToolFormData f = ToolForms.fromDto(source);
            // The copy drops the tool number and records the source tool's id as its origin.
            final ToolFormData copy = new ToolFormData(f.kind(), f.name() + " (copy)", f.diameter(), f.height(),
                    f.shankWidth(), f.flutes(), f.vAngle(), f.tipDiameter(), f.taperAngle(), f.overallHeight(),
                    f.partNumber(), null, f.manualToolChange(), List.of(source.id()), f.laser());
            return service.createTool(ToolForms.toWriteDto(copy));
        }, onCreated);
    }

    public void deleteTool(final String id, final Runnable onDeleted) {
        run(() -> {
            service.deleteTool(id, true);
            return null;
        }, ignored -> onDeleted.run());
    }

    public void createPreset(final ToolKind kind, final String toolId, final Consumer<ToolPresetDto> onCreated) {
        run(() -> service.createPreset(ToolForms.toPresetWriteDto(ToolForms.defaultPreset(kind, toolId))), onCreated);
    }

    public void savePreset(final String id, final PresetFormData form, final Consumer<ToolPresetDto> onSaved) {
        run(() -> service.updatePreset(id, ToolForms.toPresetWriteDto(form)), onSaved);
    }

    public void duplicatePreset(final ToolPresetDto source, final Consumer<ToolPresetDto> onCreated) {
        run(() -> {
            // Round-trip through the form to keep all values, but rename so the copy is distinguishable.
            final PresetFormData f = ToolForms.presetFormFromDto(source);
            // The copy keeps toolId, so it belongs to the same tool as the source.
            final PresetFormData copy = new PresetFormData(f.toolId(), f.name() + " (copy)", f.material(),
                    f.hFeedRate(), f.vFeedRate(), f.rpm(), f.depthOfCut(), f.stepover(), f.direction(),
                    f.entryStrategy(), f.finishPass(), f.springPass(), f.clearShoulders(), f.coolant(),
                    f.laserMode(), f.power(), f.numPasses(), f.zStep(), f.chipload(), f.useChiploadFeed());
            return service.createPreset(ToolForms.toPresetWriteDto(copy));
        }, onCreated);
    }

    public void deletePreset(final String id, final Runnable onDeleted) {
        run(() -> {
            service.deletePreset(id, false);
            return null;
        }, ignored -> onDeleted.run());
    }

    // ------------------------------------------------------------- internals

    /**
     * Runs a service call on the background executor, marshalling the result (or any
     * {@link RuntimeException}) back through the FX executor: success →
     * {@code onSuccess}, failure → {@code onError}.
     */
    private <T> void run(final Supplier<T> work, final Consumer<T> onSuccess) {
        background.execute(() -> {
            try {
                // Only RuntimeExceptions are routed. An Error escapes on the background thread,
                // and then neither callback runs.
                final T result = work.get();
                // An exception thrown by onSuccess surfaces on fx and is not sent to onError.
                fx.execute(() -> onSuccess.accept(result));
            } catch (final RuntimeException e) {
                // onError is read when this FX task runs, so a sink replaced in the meantime
                // receives the failure.
                fx.execute(() -> onError.accept(e));
            }
        });
    }
}
