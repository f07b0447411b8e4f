/*
 * Tests a project tab's handle against one embedded backend shared by the whole class, with a
 * fresh tab manager and project service for each test. Edits made through the controllers reach
 * the handle later, so those tests poll with FxTestThread.waitUntil. Calls made directly on
 * handle.project() return their results at once. The project service adopts whichever tab becomes
 * active, and the controllers look the handle up through projectService::currentHandle, so they
 * act on the tab opened in setup. Teardown closes every tab that is still open. The helpers write
 * a 40 by 20 mm rectangle SVG and reduce path geometry to arcs, rounded bounds and planar
 * distances.
 */
package ca.lanrazo.application.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationCreateDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.ProjectStateDto.PartStateDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.api.dto.geometry.PathSegmentDto;
import ca.lanrazo.api.dto.geometry.PivotDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.library.ToolPresetWriteDto;
import ca.lanrazo.api.dto.library.ToolWriteDto;
import ca.lanrazo.application.FxTestThread;
import ca.lanrazo.application.backend.CamBackend;
import ca.lanrazo.application.controller.EditActionsController;
import ca.lanrazo.application.controller.OperationController;
import ca.lanrazo.application.controller.ProjectSetupController;
import ca.lanrazo.application.controller.library.PresetFormData;
import ca.lanrazo.application.controller.library.ProjectPresetController;
import ca.lanrazo.application.controller.property.HandleOperationEditor;
import ca.lanrazo.application.controller.property.PartModifierStack;
import ca.lanrazo.application.controller.property.PartPathModifierController;
import ca.lanrazo.application.controller.property.PropertySheetController;
import ca.lanrazo.application.controller.tree.HandleTreeMutator;
import ca.lanrazo.application.controller.tree.ProjectTreeController;
import ca.lanrazo.application.geometry.PathArcGeometry;
import ca.lanrazo.application.service.ProjectContext;
import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.service.ProjectTabManager;
import ca.lanrazo.client.error.LanraZoException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A project tab's {@link ProjectHandle} against an embedded backend: setup, group and operation edits
 * made through the controllers, undo and redo, part and path modifiers, save as and reopen, and close.
 */
class ProjectHandleTest {

    /**
     * Static, so one directory serves every test: the backend's files, the SVGs and the saved
     * project all land here. Each test writes under its own file names so they do not clash.
     */
    @TempDir
    static Path dir;
    /**
     * Started once in start and closed once in stop, so state in its library, such as tools and
     * presets, carries over from one test to the next.
     */
    private static CamBackend backend;

    private ProjectTabManager tabs;
    private ProjectService projectService;
    private ProjectContext ctx;
    private ProjectHandle handle;

    @BeforeAll
    static void start() {
        // JUnit injects the static temp directory before @BeforeAll methods run, so dir is already
        // set here.
        backend = FxTestThread.embeddedBackend(dir);
    }

    @AfterAll
    static void stop() {
        backend.close();
    }

    @BeforeEach
    void openTab() throws Exception {
        // Both objects get Platform::runLater to hand back their updates; the project service also
        // gets Runnable::run as its other executor.
        tabs = new ProjectTabManager(backend.client(), Platform::runLater, null);
        projectService = new ProjectService(null, backend.client(), Platform::runLater, Runnable::run);
        // This listener is registered before openNew so that the new tab is adopted as it becomes
        // active; without it projectService::currentHandle would have no handle for the
        // controllers.
        tabs.setOnActiveProjectChanged(c -> projectService.adoptActive(c.getHandle()));
        // Opening a tab touches JavaFX state, so it runs on the FX thread and the context comes
        // back through FxTestThread.call.
        ctx = FxTestThread.call(tabs::openNew);
        handle = ctx.getHandle();
    }

    @AfterEach
    void closeTabs() throws Exception {
        // Closing the active tab makes another tab active, so the loop repeats until none is left;
        // it also closes the reopened tab from the save test and does nothing once a test has
        // closed its own tab.
        FxTestThread.run(() -> {
            while (tabs.getActiveProject().get() != null) {
                tabs.close(tabs.getActiveProject().get(), true);
            }
        });
    }

    @Test
    void setupGroupAndOperationEditsReachTheHandleAndUndoRedo() throws Exception {
        // A newly opened tab starts clean.
        assertFalse(handle.isDirty());
        ProjectSetupController setup = new ProjectSetupController(projectService, backend.library());
        setup.setName("Bracket");
        setup.setStock(200, 100, 12);
        // The setup controller's edits reach the handle later, so the test waits until the name,
        // the stock size and the dirty flag are all visible together.
        FxTestThread.waitUntil("the name and stock reach the handle", () -> "Bracket".equals(handle.title())
                && new Vec3(200, 100, 12).equals(handle.projectDto().stock()) && handle.isDirty());
        // While the project is dirty the tab title is its name followed by " *".
        assertEquals("Bracket *", FxTestThread.call(ctx::getTabTitle));

        // The mutator resolves the handle through the project service on each call, not once at
        // construction.
        ProjectTreeController tree = new ProjectTreeController(new HandleTreeMutator(projectService::currentHandle), null);
        tree.createGroup("Roughing");
        new OperationController(projectService, null, null).createOperation("Facing");
        // Two operations for one group and one facing, because the group itself is listed among
        // the operations with type "group", as the next assertion checks.
        FxTestThread.waitUntil("the group and the operation are listed",
                () -> handle.groups().size() == 1 && handle.operations().size() == 2);
        String groupId = handle.groups().getFirst().id();
        OperationDto facing = handle.operations().get(1);
        assertEquals(List.of("group", "facing"), handle.operations().stream().map(OperationDto::type).toList());
        assertEquals("Facing", facing.name());
        // endDepth was never set, yet the resolved values already hold 3.0 for it.
        assertEquals(3.0, facing.resolved().get("endDepth"));

        new PropertySheetController(new HandleOperationEditor(projectService::currentHandle))
                .renameOperation(facing.id(), "Face top");
        tree.moveOperationToGroup(facing.id(), groupId);
        // op is called on each poll so that it reads the operation as it is listed now, not the
        // facing value captured before the rename and the move.
        FxTestThread.waitUntil("the renamed operation is in the group", () -> groupId.equals(op(facing.id()).parentGroupId())
                && "Face top".equals(op(facing.id()).name()) && handle.groups().getFirst().childIds().equals(List.of(facing.id())));
        // A disabled group disables its operations.
        tree.setOperationEnabled(groupId, false);
        FxTestThread.waitUntil("the operation is disabled with its group", () -> !op(facing.id()).effectiveEnabled());
        // Only the effective state follows the group; the operation's own enabled flag stays true.
        assertTrue(op(facing.id()).enabled());

        EditActionsController edit = new EditActionsController(projectService);
        // The undo stack now holds rename, move and disable, newest last; these two undos take
        // back the disable and the move.
        edit.onUndo();
        edit.onUndo();
        FxTestThread.waitUntil("two undos take the operation out of the group",
                () -> op(facing.id()).parentGroupId() == null && op(facing.id()).effectiveEnabled()
                        && handle.groups().getFirst().childIds().isEmpty());
        // With two edits undone, the rename is next to undo and the move is next to redo.
        assertEquals("Rename operation", handle.undoStateProperty().get().nextUndoDescription());
        assertEquals("Move operation to group", handle.undoStateProperty().get().nextRedoDescription());
        edit.onUndo();
        FxTestThread.waitUntil("the rename is undone", () -> "Facing".equals(op(facing.id()).name()));
        // Two redos replay the rename and then the move, which leaves the group disable as the
        // next redo.
        edit.onRedo();
        edit.onRedo();
        FxTestThread.waitUntil("redo renames and regroups the operation", () -> "Face top".equals(op(facing.id()).name())
                && groupId.equals(op(facing.id()).parentGroupId()));
        assertEquals("Disable group", handle.undoStateProperty().get().nextRedoDescription());
        // Undo and redo do not bring the project back to a clean state.
        assertTrue(handle.isDirty());
    }

    @Test
    void partModifiersAndDogbonesShapeTheGeometry() throws Exception {
        // A direct call on the project returns the imported part at once, without waiting for the
        // handle.
        PartStateDto part = handle.project().importSvg(svgRect("plate.svg").toString(), null);
        String partId = part.part().id();
        String pathId = part.paths().getFirst().id();
        // The part takes its name from the file name without the extension, and its size from the
        // 40 by 20 rectangle.
        assertEquals("plate", part.part().name());
        assertEquals(List.of(40.0, 20.0), List.of(part.part().width(), part.part().height()));
        // Bounds of the imported path, used as the reference for where the modifiers move it.
        double[] base = bounds(handle.project().pathGeometry(partId, pathId));
        // Kept so the flip can later be checked to reverse it.
        String direction = part.paths().getFirst().direction();

        PartPathModifierController modifiers = new PartPathModifierController(projectService::currentHandle);
        // Scale 2 about the bottom-left corner, then 5 mm to the right; then a flip about the centre.
        modifiers.pushPartModifier(partId, PartModifierDto.transform("Transform", true, 5, 0, 2, 0,
                new PivotDto(PivotDto.Anchor.BOTTOM_LEFT, null, null)));
        // A Y flip with no centre given leaves the bounds where the transform put them.
        modifiers.pushPartModifier(partId, PartModifierDto.flip("Flip", true, PartModifierDto.Axis.Y, null));
        // Both modifiers are pushed through the controller, so the test waits until the part lists
        // two layers.
        FxTestThread.waitUntil("both modifiers are on the part", () -> !handle.parts().isEmpty()
                && PartModifierStack.layers(handle.parts().getFirst().part()).size() == 2);
        // Rounded with Math.rint so floating point noise from the transform does not fail the
        // exact comparison of the widths.
        PartStateDto scaled = handle.parts().getFirst();
        // Each level of the chain has the size after its own modifier: flip, transform, the imported part.
        assertEquals(List.of(80.0, 80.0, 40.0), List.of(Math.rint(scaled.part().width()),
                Math.rint(scaled.part().base().width()), scaled.part().base().base().width()));
        // The 20 mm height doubled by the scale.
        assertEquals(40, scaled.part().height(), 1e-9);
        assertEquals(direction.equals("cw") ? "ccw" : "cw", scaled.paths().getFirst().direction(), "a flip reverses the path");
        // geometryOf is read on the FX thread.
        double[] placed = bounds(FxTestThread.call(() -> handle.geometryOf(pathId)));
        // Worked numbers: scaling the 40 by 20 path by 2 about its bottom-left corner gives 80 by
        // 40 with the bottom-left fixed, and the 5 mm shift gives x from base[0] + 5 to base[0] +
        // 85 and y from base[1] to base[1] + 40.
        assertArrayEquals(new double[] {base[0] + 5, base[1], base[0] + 85, base[1] + 40}, placed, 1e-6);

        // Dogbones of 4 mm at every inside corner: each notch is an arc of radius 2 through its corner.
        modifiers.setPathModifiers(pathId, List.of(new PathModifierDto(PathModifierDto.Style.CORNER, 4,
                PathModifierDto.CutSide.INSIDE, null)));
        // The rectangle has four corners, so the inside style gives four arcs.
        FxTestThread.waitUntil("four notches", () -> arcs(handle.geometryOf(pathId)).size() == 4);
        for (PathSegmentDto arc : arcs(FxTestThread.call(() -> handle.geometryOf(pathId)))) {
            // Radius 2 is half of the 4 mm size.
            assertEquals(2, dist(arc.center(), arc.start()), 1e-9);
            // The first pair of distances is to the min-min and max-max corners, the second to the
            // min-max and max-min corners, so the minimum of both is the distance to the nearest
            // of all four corners.
            double toCorner = Math.min(Math.hypot(arc.center().x() - placed[0], arc.center().y() - placed[1]),
                    Math.hypot(arc.center().x() - placed[2], arc.center().y() - placed[3]));
            double toOtherCorner = Math.min(Math.hypot(arc.center().x() - placed[0], arc.center().y() - placed[3]),
                    Math.hypot(arc.center().x() - placed[2], arc.center().y() - placed[1]));
            assertEquals(2, Math.min(toCorner, toOtherCorner), 1e-9);
        }
        // With a corner marker only the nearest corner gets one.
        modifiers.setPathModifiers(pathId, List.of(new PathModifierDto(PathModifierDto.Style.LONG_WALL, 4,
                PathModifierDto.CutSide.INSIDE, null, List.of(new Vec3(placed[2] - 1, placed[3] - 1, 0)))));
        // The marker sits 1 mm in from the max-x, max-y corner, so only that corner gets a notch.
        FxTestThread.waitUntil("one notch", () -> arcs(handle.geometryOf(pathId)).size() == 1);
        PathSegmentDto notch = arcs(FxTestThread.call(() -> handle.geometryOf(pathId))).getFirst();
        // A long-wall T-bone is centred on the 80 mm wall, 2 mm from the corner.
        assertEquals(placed[3], notch.center().y(), 1e-9);
        assertEquals(placed[2] - 2, notch.center().x(), 1e-9);

        // The top modifier at index 1 goes first; removing index 0 first would move the flip down
        // to index 0 and leave nothing at index 1.
        modifiers.removePartModifier(partId, 1);
        modifiers.removePartModifier(partId, 0);
        // Both removals go through the controller, so the test waits for the imported 40 mm width
        // to come back.
        FxTestThread.waitUntil("the part is back to its size", () -> handle.parts().getFirst().part().width() == 40);
        // The path keeps its notch: 4 mm of wall give way to a 2 mm radius half circle.
        assertEquals(120 - 4 + 2 * Math.PI, handle.parts().getFirst().paths().getFirst().length(), 1e-9);
    }

    @Test
    void saveAsAndReopenGiveTheSameState() throws Exception {
        // Every edit in this test goes straight through the project, so each is complete when its
        // call returns.
        PartStateDto part = handle.project().importSvg(svgRect("bracket.svg").toString(), null);
        String pathId = part.paths().getFirst().id();
        handle.project().setStock(new Vec3(150, 80, 6));
        handle.project().pushPartModifier(part.part().id(), PartModifierDto.transform("Transform", true, 10, 10, 1, 90,
                new PivotDto(PivotDto.Anchor.CENTER, null, null)));
        handle.project().setPathModifiers(part.part().id(), pathId, List.of(new PathModifierDto(
                PathModifierDto.Style.CORNER, 3, PathModifierDto.CutSide.INSIDE, null)));
        GroupDto group = handle.project().createGroup("Cuts");
        handle.project().createOperation(new OperationCreateDto("pocket", "Pocket", group.id(), null,
                new PathRefDto(part.part().id(), pathId), List.of(), Map.of("endDepth", 4.5), null));
        // A file already at the target path is used to check that saving refuses to overwrite it
        // unless told to.
        Path file = dir.resolve("bracket.mcam");
        Files.writeString(file, "an older file");

        // With false as the second argument, saving over an existing file throws.
        LanraZoException refused = assertThrows(LanraZoException.class,
                () -> handle.project().saveAs(file.toString(), false));
        assertTrue(refused.getMessage().contains("already exists"), refused.getMessage());
        // The refused save leaves the existing file as it was and the project still dirty.
        assertEquals("an older file", Files.readString(file));
        assertTrue(handle.project().project().dirty());

        // With true the existing file is overwritten.
        handle.project().saveAs(file.toString(), true);
        // The state and the path geometry after the save are the reference that the reopened
        // project must match.
        ProjectStateDto saved = handle.project().state();
        PathGeometryDto savedGeometry = handle.project().pathGeometry(part.part().id(), pathId);
        // An unnamed project takes the file's name.
        assertEquals("bracket", saved.project().name());
        assertFalse(saved.project().dirty());
        // The handle learns of the save later, so the test waits for the clean flag and the new
        // title.
        FxTestThread.waitUntil("the tab shows the saved name", () -> !handle.isDirty() && "bracket".equals(handle.title()));

        // The original tab is closed before the file is opened again in a new one.
        FxTestThread.run(() -> tabs.close(ctx, true));
        ProjectHandle reopened = FxTestThread.call(() -> tabs.openPath(file)).getHandle();
        ProjectStateDto state = reopened.project().state();
        // The reopened project has its own id, so the saved project is compared with the id
        // swapped in and every other field unchanged.
        assertEquals(withId(saved.project(), state.project().id()), state.project());
        assertEquals(saved.parts(), state.parts());
        assertEquals(saved.operations(), state.operations());
        assertEquals(saved.groups(), state.groups());
        assertEquals(savedGeometry, reopened.project().pathGeometry(part.part().id(), pathId));
        // The undo state is checked for null first, since canUndo is read from it.
        FxTestThread.waitUntil("the reopened tab is clean, with nothing to undo", () -> !reopened.isDirty()
                && "bracket".equals(reopened.title()) && reopened.undoStateProperty().get() != null
                && !reopened.undoStateProperty().get().canUndo());
    }

    /** A call's own change is on the handle when the call returns: a new operation is listed when it is announced, a saved preset when the dialog reloads. */
    @Test
    void changesReachTheHandleBeforeTheirCallReturns() throws Exception {
        // A tool and a preset are created in the shared library so that a preset exists to edit
        // below.
        ToolDto tool = backend.library().createTool(new ToolWriteDto("3 mm flat", "flat_endmill", 3.0, 12.0, 3.0, 2, null,
                null, 1, false, null, List.of()));
        ToolPresetDto preset = backend.library().createToolPreset(new ToolPresetWriteDto("Ply fast", tool.id(), "Plywood",
                1200.0, 300.0, 16000, 1.5, 0.4, null, null, null, "climb", null, null, null, "off", null, null, null, null));
        // Creates a facing operation tied to the preset straight through the project, before the
        // controller creates another one.
        handle.project().createOperation(new OperationCreateDto("facing", "Facing", null, preset.id(), null, List.of(),
                Map.of(), null));
        CompletableFuture<Boolean> listed = new CompletableFuture<>();
        OperationController operations = new OperationController(projectService, null, null);
        // The callback completes the future with whether the new id is already in the handle's
        // operation list at the moment the creation is announced.
        operations.setOnOperationCreated(id -> listed.complete(handle.operations().stream().anyMatch(op -> op.id().equals(id))));
        operations.createOperation("Facing");
        // Every wait in this test is capped at 10 seconds, so a callback that never comes fails
        // the test instead of hanging it.
        assertTrue(listed.get(10, TimeUnit.SECONDS), "the new operation is listed");

        CompletableFuture<String> reloaded = new CompletableFuture<>();
        // The preset controller reads the handle's pool presets, writes through the project, runs
        // the write on a virtual thread and hands results back through Platform::runLater.
        ProjectPresetController presets = new ProjectPresetController(() -> new ArrayList<>(handle.poolPresets()),
                (id, write) -> handle.project().updateToolPreset(id, write), r -> Thread.ofVirtual().start(r),
                Platform::runLater);
        // The save renames the preset from "Ply fast" to "Ply slow"; on success the callback reads
        // the first preset's name from the reloaded list, and on failure the future completes with
        // the error.
        presets.save(preset.id(), new PresetFormData(tool.id(), "Ply slow", "Plywood", 900.0, 300.0, 16000, 1.5, 0.4,
                "climb", null, null, null, null, "off", null, null, null, null, null, null),
                () -> reloaded.complete(presets.presets().getFirst().name()), reloaded::completeExceptionally);
        // The reload already sees the new name, so the write reached the handle's pool before the
        // save reported success.
        assertEquals("Ply slow", reloaded.get(10, TimeUnit.SECONDS));

        CompletableFuture<PathGeometryDto> geometry = new CompletableFuture<>();
        // The listener is added on the FX thread; it completes the future with the geometry of the
        // first path of each listed part, and only the first call has any effect.
        FxTestThread.run(() -> handle.parts().addListener((ListChangeListener<PartStateDto>) c -> c.getList()
                .forEach(part -> geometry.complete(handle.geometryOf(part.paths().getFirst().id())))));
        handle.project().importSvg(svgRect("added.svg").toString(), null);
        // If geometryOf returned null for the path while its part was being listed, the future
        // would hold null and this assertion would fail.
        assertNotNull(geometry.get(10, TimeUnit.SECONDS), "a new path's geometry while its part is being listed");
    }

    @Test
    void unknownTypesAndClosedProjectsAreRefused() throws Exception {
        // "profile" is refused as an operation type, with the type named in the message.
        LanraZoException unknown = assertThrows(LanraZoException.class, () -> handle.project().createOperation(
                new OperationCreateDto("profile", "Profile", null, null, null, List.of(), Map.of(), null)));
        assertEquals("Unknown operation type: profile", unknown.getMessage());

        // The guarded project is taken before its tab closes, so the calls below go to a closed
        // project.
        GuardedProject project = handle.project();
        FxTestThread.run(() -> tabs.close(ctx, true));
        assertThrows(LanraZoException.class, () -> project.rename("Too late"));
        assertThrows(LanraZoException.class, project::state);
    }

    /**
     * Throws if no listed operation has the id.
     */
    private OperationDto op(String id) {
        return handle.operations().stream().filter(o -> o.id().equals(id)).findFirst().orElseThrow();
    }

    /**
     * Width and height of 100 mm over a 100 unit viewBox make one unit one millimetre, so the
     * rectangle is 40 by 20 mm with its corner at (10, 10); an existing file of the same name is
     * overwritten.
     */
    private static Path svgRect(String name) throws Exception {
        return Files.writeString(dir.resolve(name), """
                <svg xmlns="http://www.w3.org/2000/svg" width="100mm" height="100mm" viewBox="0 0 100 100">
                  <rect x="10" y="10" width="40" height="20"/>
                </svg>""");
    }

    /**
     * Copies every field of the project except the id, which is replaced by the one given.
     */
    private static ProjectDto withId(ProjectDto p, String id) {
        return new ProjectDto(id, p.name(), p.revision(), p.dirty(), p.stock(), p.machineId(), p.material(), p.safeZ(),
                p.clearance(), p.notes(), p.stockColor(), p.entryStrategy(), p.executionStrategy(),
                p.autoGenerateToolpaths(), p.generationDebounceMs(), p.optimization());
    }

    /**
     * A null geometry gives an empty list, so a poll that runs before the geometry exists reads no
     * arcs instead of failing.
     */
    private static List<PathSegmentDto> arcs(PathGeometryDto geometry) {
        return geometry == null ? List.of() : geometry.segments().stream().filter(s -> "arc".equals(s.type())).toList();
    }

    /** {minX, minY, maxX, maxY} of a line-only geometry, rounded to 1e-6. */
    private static double[] bounds(PathGeometryDto geometry) {
        // Example of the rounding: 49.9999999997 becomes 50.0, so bounds plus exact offsets can be
        // compared with a tight tolerance.
        double[] b = PathArcGeometry.bounds(geometry);
        for (int i = 0; i < 4; i++) {
            b[i] = Math.round(b[i] * 1e6) / 1e6;
        }
        return b;
    }

    /**
     * Distance in the XY plane only; z is ignored.
     */
    private static double dist(Vec3 a, Vec3 b) {
        return Math.hypot(a.x() - b.x(), a.y() - b.y());
    }
}
