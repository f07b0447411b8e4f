package ca.lanrazo.application.controller;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-local selection state: which paths, part, operation or group are
 * selected, held in JavaFX properties.
 */
public class SelectionManager {

    private static final Logger log = LoggerFactory.getLogger(SelectionManager.class);

    /**
     * Insertion order matters: the primary path is the first id added.
     */
    private final ObservableSet<String> selectedPathIds = FXCollections.observableSet(new LinkedHashSet<>());
    /** One view for all callers: it listens to the set weakly, so listeners added to it live as long as it does. */
    private final ObservableSet<String> selectedPathIdsView = FXCollections.unmodifiableObservableSet(selectedPathIds);
    private final StringProperty selectedPartId = new SimpleStringProperty(this, "selectedPartId");
    private final StringProperty selectedOperationId = new SimpleStringProperty(this, "selectedOperationId");
    private final StringProperty selectedGroupId = new SimpleStringProperty(this, "selectedGroupId");
    private final StringProperty selectedPathId = new SimpleStringProperty(this, "selectedPathId");

    /** Supplies the live part list, used to map between parts and their paths. */
    private Supplier<List<ProjectStateDto.PartStateDto>> partsSupplier = List::of;

    public void setPartsSupplier(Supplier<List<ProjectStateDto.PartStateDto>> partsSupplier) {
        // Null restores the empty-list default, so lookups never see a null supplier.
        this.partsSupplier = partsSupplier == null ? List::of : partsSupplier;
    }

    /**
     * Clearing first drops any operation or group selection.
     */
    public void selectPart(String partId) {
        clearSelection();
        if (partId == null) {
            return;
        }
        // The part id stays set even if the part isn't found. This path skips
        // recomputePartSelection, so nothing resets it.
        selectedPartId.set(partId);
        for (ProjectStateDto.PartStateDto part : partsSupplier.get()) {
            if (part.part().id().equals(partId)) {
                selectedPathIds.addAll(part.part().pathIds());
                break;
            }
        }
        updatePrimaryPath();
    }

    /**
     * Null is allowed and leaves everything cleared.
     */
    public void selectOperation(String operationId) {
        clearSelection();
        selectedOperationId.set(operationId);
    }

    public void selectGroup(String groupId) {
        clearSelection();
        selectedGroupId.set(groupId);
    }

    public void selectPath(String pathId) {
        log.info("SELECTION selectPath({}) [{}]", pathId, caller());
        clearSelection();
        if (pathId != null) {
            selectedPathIds.add(pathId);
        }
        afterPathChange();
    }

    public void selectPaths(Collection<String> pathIds) {
        log.info("SELECTION selectPaths({}) [{}]", pathIds, caller());
        clearSelection();
        if (pathIds != null) {
            selectedPathIds.addAll(pathIds);
        }
        afterPathChange();
    }

    /** The two stack frames above the selection method, for logging. */
    private static String caller() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Frames: [0] getStackTrace, [1] caller, [2] the selection method, [3] and [4] its
        // callers.
        return trace.length > 3 ? trace[3] + " <- " + (trace.length > 4 ? trace[4] : "?") : "?";
    }

    /**
     * Adds {@code pathId} to the current selection, or removes it if already
     * selected. Also clears any operation/group selection.
     */
    public void togglePath(String pathId) {
        if (pathId == null) {
            return;
        }
        log.info("SELECTION togglePath({}) [{}]", pathId, caller());
        // The part id isn't cleared here; recomputePartSelection sets it from the resulting paths.
        selectedOperationId.set(null);
        selectedGroupId.set(null);
        // remove returns false when the id was absent, which makes this a toggle.
        if (!selectedPathIds.remove(pathId)) {
            selectedPathIds.add(pathId);
        }
        afterPathChange();
    }

    /** Selects the given part, path, operation or group (single selection). */
    public void select(Object item) {
        log.info("SELECTION select({}) [{}]", item == null ? "null" : item.getClass().getSimpleName(), caller());
        // Null and unrecognised types fall through to clearSelection.
        if (item instanceof PartDto part) {
            selectPart(part.id());
        } else if (item instanceof ProjectStateDto.PartStateDto statePart) {
            selectPart(statePart.part().id());
        } else if (item instanceof PathDto path) {
            selectPath(path.id());
        } else if (item instanceof OperationDto operation) {
            selectOperation(operation.id());
        } else if (item instanceof GroupDto group) {
            selectGroup(group.id());
        } else {
            clearSelection();
        }
    }

    public void clearSelection() {
        log.info("SELECTION clearSelection (had {} paths) [{}]", selectedPathIds.size(), caller());
        selectedPathIds.clear();
        selectedPartId.set(null);
        selectedOperationId.set(null);
        selectedGroupId.set(null);
        selectedPathId.set(null);
    }

    public boolean isEmpty() {
        // selectedPathId is left out because it is derived from selectedPathIds.
        return selectedPathIds.isEmpty()
                && selectedPartId.get() == null
                && selectedOperationId.get() == null
                && selectedGroupId.get() == null;
    }

    private void afterPathChange() {
        updatePrimaryPath();
        recomputePartSelection();
    }

    private void updatePrimaryPath() {
        // After toggling off the first path, the next id in insertion order becomes primary.
        selectedPathId.set(selectedPathIds.stream().findFirst().orElse(null));
    }

    /**
     * Keeps {@link #selectedPartId} in sync with the path selection: it names the
     * part only when the selected paths are <em>exactly</em> that part's paths;
     * otherwise null.
     */
    private void recomputePartSelection() {
        String match = null;
        if (!selectedPathIds.isEmpty()) {
            for (ProjectStateDto.PartStateDto part : partsSupplier.get()) {
                Set<String> partPaths = new LinkedHashSet<>(part.part().pathIds());
                // Set equality ignores order. A part with no paths never matches.
                if (!partPaths.isEmpty() && partPaths.equals(selectedPathIds)) {
                    match = part.part().id();
                    break;
                }
            }
        }
        selectedPartId.set(match);
    }

    /** The live, read-only view of the selected path ids. */
    public ObservableSet<String> selectedPathIds() {
        // The view is live, so listeners see later changes. Writes through it throw.
        return selectedPathIdsView;
    }

    /** The currently-selected path ids, as a snapshot copy. */
    public Set<String> getSelectedPathIds() {
        // This is a copy, so later selection changes don't reach the caller.
        return new LinkedHashSet<>(selectedPathIds);
    }

    /** Selected part id; null when no part's paths are exactly selected. */
    public StringProperty selectedPartIdProperty() {
        // The property is writable, but the next path change overwrites any value set on it
        // directly.
        return selectedPartId;
    }

    public StringProperty selectedOperationIdProperty() {
        return selectedOperationId;
    }

    public StringProperty selectedGroupIdProperty() {
        return selectedGroupId;
    }

    public StringProperty selectedPathIdProperty() {
        return selectedPathId;
    }

    public String getSelectedPartId() {
        return selectedPartId.get();
    }

    public String getSelectedOperationId() {
        return selectedOperationId.get();
    }

    public String getSelectedGroupId() {
        return selectedGroupId.get();
    }

    public String getSelectedPathId() {
        return selectedPathId.get();
    }
}
