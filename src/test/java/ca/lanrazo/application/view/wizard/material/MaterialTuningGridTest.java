/*
 * Exercises the material tuning grid the way the wizard's steps request it, with a fresh embedded
 * backend per test. Each test seeds the library with one laser tool and one laser machine, builds
 * a WizardContext directly with the steps' data keys, and passes the result between steps through
 * a GridRunState. The run steps load the grid asynchronously, so tests wait on the FX thread until
 * the state holds a result and close the state at the end to discard its project. The gcode helper
 * generates toolpaths for a grid's project and exports them, so cell feeds, powers and cut depths
 * can be checked in the output.
 */
package ca.lanrazo.application.view.wizard.material;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.GridCellDto;
import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.MachineWriteDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolWriteDto;
import ca.lanrazo.application.ApplicationContext;
import ca.lanrazo.application.FxTestThread;
import ca.lanrazo.application.LaunchOptions;
import ca.lanrazo.application.backend.CamBackend;
import ca.lanrazo.application.view.wizard.ValidationResult;
import ca.lanrazo.application.view.wizard.WizardContext;
import ca.lanrazo.client.LanraZoClient;
import ca.lanrazo.client.Library;
import ca.lanrazo.client.MaterialTuningResult;
import ca.lanrazo.client.Project;
import ca.lanrazo.client.ProjectListener;
import ca.lanrazo.client.error.LanraZoException;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The material tuning grid as the wizard's run step asks for it: ApplicationContext -> CamBackend -> HTTP -> server. */
class MaterialTuningGridTest {

    @TempDir
    Path dir;
    /**
     * One ApplicationContext per test instance; the backend is started for each test and shut down
     * after it.
     */
    private final ApplicationContext app = new ApplicationContext();
    private ToolDto laser;
    private MachineDto machine;

    @BeforeAll
    static void fx() {
        FxTestThread.start();
    }

    @BeforeEach
    void backend() {
        // Configures embedded mode with port 0 before each test; stop() puts back the default port
        // afterwards.
        CamBackend.configure(LaunchOptions.Mode.EMBEDDED, 0, null);
        app.startBackend(dir.resolve("library.db"));
        Library library = app.getLibrary();
        // The laser tool and laser machine that the grid requests refer to by id.
        laser = library.createTool(new ToolWriteDto("Diode 10 W", "laser", 0.2, 0.0, 0.0, null, null, null, 1, false,
                null, null));
        machine = library.createMachine(new MachineWriteDto("Diode laser", 0, 0, 6000, 6000, new Vec3(400, 400, 50),
                false, 0, null, null, false, false, true, 0, 0, 0, 0, "grbl"));
    }

    @AfterEach
    void stop() {
        app.shutdownBackend();
        CamBackend.configure(LaunchOptions.Mode.EMBEDDED, LaunchOptions.DEFAULT_PORT, null);
    }

    @Test
    void engraveGridRunGivesOneCellPerSquareAndItsGcode() throws Exception {
        // 3 rows by 4 columns, feeds 500 to 3000 and powers 100 to 400.
        WizardContext ctx = engraveContext(500.0, 3000.0);
        GridRunState state = new GridRunState();
        EngraveGridRunStep step = FxTestThread.call(() -> new EngraveGridRunStep(app, state));
        FxTestThread.run(() -> step.loadData(ctx));
        // The run step fetches the grid asynchronously and stores it in the state when it arrives.
        FxTestThread.waitUntil("the grid arrives", () -> state.get() != null);
        MaterialTuningResult result = FxTestThread.call(state::get);

        List<GridCellDto> cells = result.cells();
        // One cell per square: 3 rows × 4 columns = 12.
        assertEquals(12, cells.size());
        // Four feeds spread evenly from 500 to 3000 in steps of 2500 / 3 ≈ 833.3, rounded to whole
        // numbers: 500, 1333, 2167 and 3000.
        assertEquals(new TreeSet<>(List.of(500.0, 1333.0, 2167.0, 3000.0)),
                new TreeSet<>(cells.stream().map(GridCellDto::feedRate).toList()));
        // Three powers in steps of (400 − 100) / 2 = 150: 100, 250 and 400.
        assertEquals(new TreeSet<>(List.of(100, 250, 400)), new TreeSet<>(cells.stream().map(GridCellDto::power).toList()));
        // Column 0 is the fastest feed and row 0 the lowest power, as the result step tells the user.
        assertEquals(new GridCellDto(0, 0, 3000, 100, 1), cells.get(0));
        // Cells come row by row, so the last, index 11, is row 2, column 3, with the slowest feed
        // and highest power.
        assertEquals(new GridCellDto(2, 3, 500, 400, 1), cells.get(11));

        Project project = result.project();
        // The grid's project is set up for the machine whose id the request named.
        assertEquals(machine.id(), project.project().machineId());
        List<OperationDto> ops = project.state().operations();
        assertEquals(12, ops.size());
        assertTrue(ops.stream().allMatch(op -> "laser_raster".equals(op.type()) && op.edge() != null));
        // The first operation's resolved feed matches cell 0's feed of 3000.
        assertEquals(3000.0, ops.get(0).resolved().get("hFeedRate"));

        String gcode = gcode(project);
        // One M4 S line per cell, in cell order, carrying that cell's power.
        assertEquals(cells.stream().map(c -> "M4 S" + c.power()).toList(),
                gcode.lines().filter(l -> l.startsWith("M4 S")).toList());
        for (GridCellDto cell : cells) {
            assertTrue(gcode.contains(" F" + Math.round(cell.feedRate())), "feed " + cell.feedRate());
        }

        // The grid's project is no open project of the window's (no tab); closing the state discards it.
        LanraZoClient client = app.getCamBackend().client();
        // The grid's project does not appear among the client's listed projects.
        assertEquals(List.of(), client.listProjects());
        FxTestThread.run(state::close);
        // After the state is closed, the project id can no longer be attached.
        assertThrows(LanraZoException.class, () -> client.attach(project.id()));
    }

    @Test
    void cutGridCellsStepDownThroughTheThickness() throws Exception {
        WizardContext ctx = new WizardContext(MaterialTuningWizard.WIZARD_TYPE);
        ctx.setData(MaterialSetupStep.KEY_TOOL_ID, laser.id());
        ctx.setData(MaterialSetupStep.KEY_THICKNESS, 3.0);
        // Two rows and one column, so the single column has the fastest feed, 200, and the rows
        // span the pass counts 1 to 4.
        ctx.setData(CutGridConfigStep.KEY_ROWS, 2);
        ctx.setData(CutGridConfigStep.KEY_COLS, 1);
        ctx.setData(CutGridConfigStep.KEY_FEED_MIN, 100.0);
        ctx.setData(CutGridConfigStep.KEY_FEED_MAX, 200.0);
        ctx.setData(CutGridConfigStep.KEY_PASSES_MIN, 1);
        ctx.setData(CutGridConfigStep.KEY_PASSES_MAX, 4);
        ctx.setData(CutGridConfigStep.KEY_POWER, 900);
        GridRunState state = new GridRunState();
        CutGridRunStep step = FxTestThread.call(() -> new CutGridRunStep(app, state));
        FxTestThread.run(() -> step.loadData(ctx));
        FxTestThread.waitUntil("the grid arrives", () -> state.get() != null);

        // The Z of each cell's cuts: 4 passes through 3 mm step 1 mm down, the last at the bottom.
        Map<String, Set<Double>> zByCell = new TreeMap<>();
        // Holds the most recent cell comment line, so each G1 move is filed under the cell it
        // belongs to.
        String cell = null;
        for (String line : gcode(FxTestThread.call(state::get).project()).lines().toList()) {
            if (line.startsWith("(R")) {
                cell = line;
            } else if (line.startsWith("G1 ")) {
                // Takes the token that follows " Z" on the move line.
                double z = Double.parseDouble(line.replaceAll(".* Z(\\S+).*", "$1"));
                zByCell.computeIfAbsent(cell, k -> new TreeSet<>()).add(z);
            }
        }
        // A single pass cuts at Z 0 only; four passes through 3 mm step 3 / (4 − 1) = 1 mm down
        // per pass.
        assertEquals(Map.of("(R0 C0: F200 x1)", Set.of(0.0), "(R1 C0: F200 x4)", Set.of(0.0, -1.0, -2.0, -3.0)), zByCell);
        FxTestThread.run(state::close);
    }

    @Test
    void maxFeedNotAboveMinFeedIsRejectedAndABadRequestLeavesNoProject() throws Exception {
        // Equal min and max feeds of 2000 make an invalid range.
        WizardContext ctx = engraveContext(2000.0, 2000.0);
        EngraveGridConfigStep config = FxTestThread.call(EngraveGridConfigStep::new);
        FxTestThread.run(() -> config.loadData(ctx));
        ValidationResult result = FxTestThread.call(config::validate);
        assertFalse(result.valid());
        assertEquals("Max feed must exceed min feed", result.errors().get(0).message());

        // The server holds to the same rules for a request that skips the wizard.
        LanraZoClient client = app.getCamBackend().client();
        // The same request sent straight to the server is refused with the same message.
        LanraZoException feed = assertThrows(LanraZoException.class,
                () -> client.materialTuningGrid(MaterialTuningRequests.engrave(ctx, machine.id())));
        assertEquals("Max feed must exceed min feed", feed.getMessage());
        // Fixes the feed range so the only fault left is the unknown machine id.
        ctx.setData(EngraveGridConfigStep.KEY_FEED_MAX, 3000.0);
        LanraZoException machineGone = assertThrows(LanraZoException.class,
                () -> client.materialTuningGrid(MaterialTuningRequests.engrave(ctx, "missing")));
        assertEquals("Unknown machine: missing", machineGone.getMessage());
        // Neither refused request left a project behind.
        assertEquals(List.of(), client.listProjects());
    }

    @Test
    void aRegeneratedGridDropsThePickAndTheSameGridKeepsIt() throws Exception {
        WizardContext ctx = engraveContext(500.0, 3000.0);
        LanraZoClient client = app.getCamBackend().client();
        GridRunState state = new GridRunState();
        EngraveResultStep step = FxTestThread.call(() -> new EngraveResultStep(state));
        FxTestThread.run(() -> {
            // The grid is put in the state directly, as the run step would.
            state.set(client.materialTuningGrid(MaterialTuningRequests.engrave(ctx, machine.id())));
            step.loadData(ctx);
            // Nothing is picked yet, so the step is not valid.
            assertFalse(step.validate().valid());
            ((ToggleButton) step.getContent().lookup(".toggle-button")).fire();
            // Loading again with the same grid keeps the selected cell.
            step.loadData(ctx);
            assertTrue(step.validate().valid());
            assertTrue(((ToggleButton) step.getContent().lookup(".toggle-button")).isSelected());

            // A new feed range gives a different grid, so the earlier pick no longer applies and
            // validation asks for a new one.
            ctx.setData(EngraveGridConfigStep.KEY_FEED_MAX, 4000.0);
            state.set(client.materialTuningGrid(MaterialTuningRequests.engrave(ctx, machine.id())));
            step.loadData(ctx);
            assertEquals("Select the cell that came out best before continuing.",
                    step.validate().errors().get(0).message());
        });
        FxTestThread.run(state::close);
    }

    /** What "Save G-code" does: generate the toolpaths, then export. */
    private static String gcode(Project project) throws Exception {
        // The listener is added before the job starts so its completion cannot be missed; a failed
        // job completes the future with the job's error, and get rethrows it, or times out after
        // 30 seconds.
        CompletableFuture<JobDto> done = new CompletableFuture<>();
        project.addListener(new ProjectListener() {
            @Override
            public void onToolpathJobCompleted(JobDto job) {
                done.complete(job);
            }

            @Override
            public void onToolpathJobFailed(JobDto job) {
                done.completeExceptionally(new AssertionError(job.error()));
            }
        });
        project.toolpaths().startJob();
        done.get(30, TimeUnit.SECONDS);
        return project.export().gcode();
    }

    private WizardContext engraveContext(double feedMin, double feedMax) {
        // The shared engrave setup: 3 mm "Birch ply" on the laser, 3 rows by 4 columns, powers 100
        // to 400, with the feed range supplied by the caller.
        WizardContext ctx = new WizardContext(MaterialTuningWizard.WIZARD_TYPE);
        ctx.setData(MaterialSetupStep.KEY_TOOL_ID, laser.id());
        ctx.setData(MaterialSetupStep.KEY_MATERIAL_NAME, "Birch ply");
        ctx.setData(MaterialSetupStep.KEY_THICKNESS, 3.0);
        ctx.setData(EngraveGridConfigStep.KEY_ROWS, 3);
        ctx.setData(EngraveGridConfigStep.KEY_COLS, 4);
        ctx.setData(EngraveGridConfigStep.KEY_FEED_MIN, feedMin);
        ctx.setData(EngraveGridConfigStep.KEY_FEED_MAX, feedMax);
        ctx.setData(EngraveGridConfigStep.KEY_POWER_MIN, 100);
        ctx.setData(EngraveGridConfigStep.KEY_POWER_MAX, 400);
        return ctx;
    }
}
