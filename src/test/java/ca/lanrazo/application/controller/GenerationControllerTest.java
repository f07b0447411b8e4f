/*
 * Runs toolpath generation, cancellation, validation and G-code and SVG export against one
 * embedded backend. The backend is shared by all tests, together with a 6 mm end mill and a preset
 * that start creates once. Each test opens a new project handle, which the ProjectService adopts
 * as active. It then imports a 40 mm square from an SVG, adds an operation and calls generate,
 * which posts startGeneration to the FX thread and waits for the completion callback. The export
 * helpers write a file through the real handlers, flush the FX queue so that any posted error
 * arrives, and fail if an error was reported. Exported G-code lines are split into axis words by
 * axes, so the tests can check geometry as numbers: cut depths, outward offsets, ramp slopes and
 * peck order.
 */
package ca.lanrazo.application.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.OperationCreateDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectStateDto.PartStateDto;
import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolGeometryDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.library.ToolPresetWriteDto;
import ca.lanrazo.api.dto.library.ToolWriteDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatsDto;
import ca.lanrazo.application.FxTestThread;
import ca.lanrazo.application.backend.CamBackend;
import ca.lanrazo.application.controller.canvas.GeneratedLayersFetcher;
import ca.lanrazo.application.controller.canvas.HandleCanvasModel;
import ca.lanrazo.application.controller.canvas.RegionDebugDump;
import ca.lanrazo.application.controller.handler.GCodeExportHandler;
import ca.lanrazo.application.controller.handler.PartImportHandler;
import ca.lanrazo.application.controller.handler.SvgExportHandler;
import ca.lanrazo.application.geometry.PathArcGeometry;
import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.session.ProjectHandle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Generate (and cancel) toolpaths, validate, and export G-code and SVG, against an embedded backend. */
class GenerationControllerTest {

    /**
     * Captures an axis letter followed by a signed decimal number. For example, "G1 X10.5 Y-3 Z-1"
     * gives X=10.5, Y=-3.0 and Z=-1.0. Words for other letters, such as F or S, are not matched.
     */
    private static final Pattern AXIS = Pattern.compile("([XYZ])(-?[0-9.]+)");

    @TempDir
    static Path dir;
    private static CamBackend backend;
    private static ToolPresetDto preset;
    /**
     * A single background thread, shared by the handle and the service. It is shut down after each
     * test.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private ProjectHandle handle;
    private ProjectService projectService;
    private GenerationController generation;
    /**
     * These are copy-on-write lists because callbacks append to them from other threads while the
     * test thread reads them.
     */
    private final List<JobDto> jobStates = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() {
        backend = FxTestThread.embeddedBackend(dir);
        ToolDto tool = backend.client().library().createTool(new ToolWriteDto("6 mm end mill", "flat_endmill", 6.0,
                20.0, 6.0, 2, null, null, 1, false, null, List.of()));
        // The spindle speed of 18000 in this preset reappears as the M3 S18000 word that the
        // contour export checks.
        preset = backend.client().library().createToolPreset(new ToolPresetWriteDto("6 mm in wood", tool.id(), "wood",
                1000.0, 300.0, 18000, 1.0, 0.4, null, null, null, "climb", null, null, null, "off", null, null, null, null));
    }

    @AfterAll
    static void stop() {
        backend.close();
    }

    @BeforeEach
    void openProject() {
        // A new, empty project, adopted as active so that the export and import handlers act on
        // it.
        handle = new ProjectHandle(backend.client().newProject(null, null, null), Platform::runLater, background);
        projectService = new ProjectService(null, backend.client(), Platform::runLater, background);
        projectService.adoptActive(handle);
        generation = new GenerationController(projectService, null);
        // Records every job update, so a test can read the final state from the last entry.
        generation.setOnJobStateChanged(jobStates::add);
    }

    @AfterEach
    void closeProject() {
        handle.close();
        background.shutdownNow();
    }

    @Test
    void contourOnASquareExportsGcodeTracingItAtEachDepthAndAnSvg() throws Exception {
        PathRefDto square = importSquare();
        handle.project().createOperation(new OperationCreateDto("contour", "Contour 1", null, preset.id(), square,
                List.of(), Map.of(), null));
        generate();
        assertEquals("complete", jobStates.getLast().state());
        assertEquals("ready", handle.project().toolpathStatus().state());

        List<String> lines = exportGcode("square.nc");
        // The G-code sets millimetres and absolute moves, starts and stops the spindle, and ends
        // with M2.
        assertTrue(lines.containsAll(List.of("G21", "G90", "M3 S18000", "M5")), lines.toString());
        assertEquals("M2", lines.getLast());
        // Outside the square by the 3 mm tool radius, at -1, -2 and -3 (end depth 3, 1 mm per pass).
        double[] b = PathArcGeometry.bounds(handle.project().allGeometry().get(square.pathId()));
        // For each Z level, this keeps the minimum X, minimum Y, maximum X and maximum Y of all
        // cut endpoints at that level. Because it is a TreeMap, the depths come out in ascending
        // order: -3, -2, -1.
        Map<Double, double[]> cutBoundsByZ = new TreeMap<>();
        for (String line : lines) {
            // Only G1, G2 and G3 feed moves are counted. G0 rapids are left out, so retracts to
            // the safe height add no Z level.
            if (line.matches("G[123] .*")) {
                Map<String, Double> axes = axes(line);
                cutBoundsByZ.merge(axes.get("Z"), new double[] {axes.get("X"), axes.get("Y"), axes.get("X"), axes.get("Y")},
                        (p, q) -> new double[] {Math.min(p[0], q[0]), Math.min(p[1], q[1]), Math.max(p[2], q[2]),
                                Math.max(p[3], q[3])});
            }
        }
        assertEquals(List.of(-3.0, -2.0, -1.0), new ArrayList<>(cutBoundsByZ.keySet()));
        for (double[] c : cutBoundsByZ.values()) {
            // Each level is expected to be the square's bounds widened by 3 mm on every side. With
            // the square's X running from 10 to 50, that gives an X range of 7 to 53.
            double[] expected = {b[0] - 3, b[1] - 3, b[2] + 3, b[3] + 3};
            for (int i = 0; i < 4; i++) {
                assertEquals(expected[i], c[i], 1e-3);
            }
        }

        String doc = exportSvg("square.svg");
        // The SVG holds a part group drawn as a path, and a toolpaths group drawn as polylines.
        assertTrue(doc.contains("<g id=\"part-") && doc.contains("<path d=\"M"), doc);
        assertTrue(doc.contains("<g id=\"toolpaths\"") && doc.contains("<polyline points=\""), doc);
    }

    @Test
    void svgShowsTheCurrentPartsAndTheToolpathsOnceGenerated() throws Exception {
        PathRefDto square = importSquare();
        String partsOnly = exportSvg("parts.svg");
        // Splitting with a limit of -1 keeps trailing empty pieces, so the number of pieces minus
        // one is the number of part groups. Before any operation exists, the SVG has one part and
        // no polyline.
        assertEquals(1, partsOnly.split("<g id=\"part-", -1).length - 1, partsOnly);
        assertFalse(partsOnly.contains("<polyline"), partsOnly);
        handle.project().createOperation(new OperationCreateDto("contour", "Contour 1", null, preset.id(), square,
                List.of(), Map.of(), null));
        generate();
        importSquare();
        String doc = exportSvg("later.svg");
        // After generating and then importing a second square, both parts appear and the toolpaths
        // are still drawn.
        assertEquals(2, doc.split("<g id=\"part-", -1).length - 1, doc);
        assertTrue(doc.contains("<polyline points=\""), doc);
    }

    @Test
    void rampEntersEachDepthAlongTheContourAtItsAngleEndingAtTheVertexNearestTheEntryPoint() throws Exception {
        PathRefDto square = importSquare();
        OperationDto op = handle.project().createOperation(new OperationCreateDto("contour", "Contour 1", null,
                preset.id(), square, List.of(), Map.of(), null));
        double[] b = PathArcGeometry.bounds(handle.project().allGeometry().get(square.pathId()));
        // The entry point is 10 mm past the square's maximum X and 5 mm past its minimum Y, so the
        // nearest corner is the one at maximum X and minimum Y.
        handle.project().setOperationEntryPoint(op.id(), new Vec3(b[2] + 10, b[1] + 5, 0));
        handle.project().setOperationEntryStrategy(op.id(), new EntryStrategyDto("ramp", 10.0));
        generate();
        // Each descent below the top runs along the path at 10 degrees and ends on the loop's corner vertex there.
        List<String> rampEnds = new ArrayList<>();
        double[] prev = null;
        boolean descending = false;
        for (String line : exportGcode("ramp.nc")) {
            if (line.matches("G[0-3] .*")) {
                Map<String, Double> a = axes(line);
                double[] p = {a.get("X"), a.get("Y"), a.get("Z")};
                // A move counts as a descent when it ends below Z 0 and lower than the previous
                // point, with a tolerance of 1e-9. Moves down to the stock top or above it are
                // therefore not counted.
                boolean down = prev != null && p[2] < -1e-9 && p[2] < prev[2] - 1e-9;
                if (down) {
                    // Over each descent, the drop divided by the horizontal distance must equal
                    // tan 10°, which is about 0.176, to within 1e-3.
                    assertEquals(Math.tan(Math.toRadians(10)), (prev[2] - p[2]) / Math.hypot(p[0] - prev[0], p[1] - prev[1]),
                            1e-3, line);
                } else if (descending) {
                    // The first move that is not a descent closes a ramp, so the previous point is
                    // where that ramp ended.
                    rampEnds.add(String.format(Locale.ROOT, "%.3f %.3f %.3f", prev[0], prev[1], prev[2]));
                }
                descending = down;
                prev = p;
            }
        }
        // There is one ramp end per depth, at -1, -2 and -3. Each one sits at maximum X plus the 3
        // mm radius, with Y equal to the square's minimum Y.
        assertEquals(List.of(-1, -2, -3).stream().map(z -> String.format(Locale.ROOT, "%.3f %.3f %.3f", b[2] + 3, b[1],
                (double) z)).toList(), rampEnds);
    }

    @Test
    void laserPassesStepDownByThePresetZStepOutsideByHalfTheSpot() throws Exception {
        // As the Tool Library stores a laser: no diameter, its width in the spot size.
        ToolDto laser = backend.client().library().createTool(new ToolWriteDto("Diode", "laser", 0.0, 0.0, 0.0, null,
                null, null, 2, false, new ToolGeometryDto(null, null, null, null, null, null, null, null, 0.2, 0.2,
                null, null, null, null), List.of()));
        ToolPresetDto cut = backend.client().library().createToolPreset(new ToolPresetWriteDto("Diode cut", laser.id(),
                "ply", 300.0, 300.0, null, null, null, null, null, null, null, null, null, null, "off", "cut", 800, 3,
                0.5));
        handle.project().createOperation(new OperationCreateDto("laser_contour", "Laser 1", null, cut.id(),
                importSquare(), List.of(), Map.of(), null));
        generate();
        List<Map<String, Double>> cuts = exportGcode("laser.nc").stream().filter(l -> l.startsWith("G1 "))
                .map(GenerationControllerTest::axes).toList();
        // Collecting into a TreeSet removes repeated depths and sorts them. The preset's 3 passes
        // at 0.5 mm give the levels 0, -0.5 and -1.0.
        assertEquals(new TreeSet<>(List.of(-1.0, -0.5, 0.0)), cuts.stream().map(a -> a.get("Z"))
                .collect(TreeSet::new, TreeSet::add, TreeSet::addAll));
        TreeSet<Double> xs = cuts.stream().filter(a -> a.containsKey("X")).map(a -> a.get("X"))
                .collect(TreeSet::new, TreeSet::add, TreeSet::addAll);
        // Half the 0.2 mm spot moves the cut outward by 0.1 mm, which turns the square's X of 10
        // and 50 into 9.9 and 50.1.
        assertEquals(List.of(9.9, 50.1), List.of(xs.first(), xs.last()));
    }

    @Test
    void drillPecksToEachDepthOfCutWithARetractBetween() throws Exception {
        // With an end depth of 6 and a depth of cut of 2, the drill should peck to -2, -4 and -6.
        handle.project().createOperation(new OperationCreateDto("drill", "Drill 1", null, preset.id(), importSquare(),
                List.of(), Map.of("endDepth", 6.0, "depthOfCut", 2.0), null));
        generate();
        List<Double> zs = exportGcode("drill.nc").stream().map(GenerationControllerTest::axes)
                .filter(a -> a.containsKey("Z")).map(a -> a.get("Z")).toList();
        // The sublist runs from the first -2 to the move just after -6. The retract height is read
        // from the sequence itself, and every retract must return to that same height.
        List<Double> pecks = zs.subList(zs.indexOf(-2.0), zs.indexOf(-6.0) + 2);
        double safe = pecks.get(1);
        assertEquals(List.of(-2.0, safe, -4.0, safe, -6.0, safe), pecks);
    }

    @Test
    void exportBeforeGeneratingAsksForToolpaths() throws Exception {
        // Exporting before any generation sends this message through onError and writes no file.
        GCodeExportHandler gcode = new GCodeExportHandler(projectService, null);
        gcode.setOnError(errors::add);
        gcode.exportToFile(dir.resolve("none.nc"));
        flushFx();
        assertEquals(List.of("Generate toolpaths before exporting G-code."), errors);
        assertTrue(Files.notExists(dir.resolve("none.nc")));
    }

    @Test
    void validationReportsAnOperationWithoutPreset() throws Exception {
        PathRefDto square = importSquare();
        handle.project().createOperation(new OperationCreateDto("contour", "Contour 1", null, null, square,
                List.of(), Map.of(), null));
        // issueLines formats each issue as "[SEVERITY] message — remedy".
        assertEquals(List.of("[CRITICAL] Operation 'Contour 1' has no tool preset — Assign a tool preset to the operation."),
                ExportValidation.issueLines(handle.project().validateToolpaths()));
    }

    @Test
    void pocketStatsCountOverlappingPassesOnce() throws Exception {
        PathRefDto square = importSquare();
        handle.project().createOperation(new OperationCreateDto("pocket", "Pocket 1", null, preset.id(), square,
                List.of(), Map.of(), null));
        generate();
        ToolpathStatsDto stats = handle.project().toolpathStats();
        // The cut volume must be between 90% and 105% of the operation volume. If overlapping
        // pocket passes were counted more than once, the total would go past that upper bound.
        assertTrue(stats.cutVolumeMm3() > 0.9 * stats.operationVolumeMm3()
                && stats.cutVolumeMm3() < 1.05 * stats.operationVolumeMm3(), stats.toString());
    }

    /** As on opening a project: the cut areas are fetched before any job, then again once one completes. */
    @Test
    void cutAreasAppearOnceAJobCompletesWithoutAnEdit() throws Exception {
        handle.project().createOperation(new OperationCreateDto("pocket", "Pocket 1", null, preset.id(), importSquare(),
                List.of(), Map.of(), null));
        // Before any job runs, compute returns no regions. After one job completes, it returns one
        // region, with no edit made in between.
        GeneratedLayersFetcher fetcher = new GeneratedLayersFetcher(new RegionDebugDump(null));
        HandleCanvasModel model = new HandleCanvasModel(handle);
        assertEquals(Map.of(), fetcher.compute(model, handle.project().operations(), handle.project().project()).regions());
        generate();
        assertEquals(1, fetcher.compute(model, handle.project().operations(), handle.project().project()).regions().size());
    }

    @Test
    void cancelStopsARunningJob() throws Exception {
        PathRefDto square = importSquare();
        // A pocket at a 0.002 mm stepover takes long enough (seconds) to cancel.
        handle.project().createOperation(new OperationCreateDto("pocket", "Pocket 1", null, preset.id(), square,
                List.of(), Map.of("stepover", 0.002, "endDepth", 15.0), null));
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch ended = new CountDownLatch(1);
        // This listener replaces the one set in openProject, so it records job states itself. It
        // skips null updates. The first "running" update opens started, and the first update in
        // any other state opens ended.
        generation.setOnJobStateChanged(job -> {
            if (job == null) {
                return;
            }
            jobStates.add(job);
            (("running".equals(job.state())) ? started : ended).countDown();
        });
        // Starting and cancelling are posted to the FX thread, as in the application. A cancelled
        // job must not leave the toolpaths in the ready state.
        Platform.runLater(() -> generation.startGeneration(handle));
        assertTrue(started.await(10, TimeUnit.SECONDS), "job started");
        Platform.runLater(generation::cancelGeneration);
        assertTrue(ended.await(10, TimeUnit.SECONDS), "job ended");
        assertEquals("cancelled", jobStates.getLast().state());
        assertNotEquals("ready", handle.project().toolpathStatus().state());
    }

    @Test
    void cancelWhileCountingTheStatsEndsPromptlyAndKeepsThePreviousStats() throws Exception {
        PathRefDto square = importSquare();
        handle.project().createOperation(new OperationCreateDto("contour", "Contour 1", null, preset.id(), square,
                List.of(), Map.of(), null));
        generate();
        ToolpathStatsDto before = handle.project().toolpathStats();
        // Passes done in a moment, their statistics many seconds.
        handle.project().createOperation(new OperationCreateDto("pocket", "Pocket 1", null, preset.id(), square,
                List.of(), Map.of("stepover", 0.01, "endDepth", 15.0), null));
        CountDownLatch counting = new CountDownLatch(1);
        CountDownLatch ended = new CountDownLatch(1);
        // A running update that reports 100 percent overall marks the point where the passes are
        // done and the statistics are still being counted. Cancelling then must end the job within
        // 2 seconds and leave the statistics from the first generation unchanged.
        generation.setOnJobStateChanged(job -> {
            if (job == null) {
                return;
            }
            jobStates.add(job);
            if (!"running".equals(job.state())) {
                ended.countDown();
            } else if (job.progress() != null && job.progress().overallPercent() == 100) {
                counting.countDown();
            }
        });
        Platform.runLater(() -> generation.startGeneration(handle));
        assertTrue(counting.await(20, TimeUnit.SECONDS), "passes done");
        Platform.runLater(generation::cancelGeneration);
        assertTrue(ended.await(2, TimeUnit.SECONDS), "job ended");
        assertEquals("cancelled", jobStates.getLast().state());
        assertEquals(before, handle.project().toolpathStats());
    }

    private List<String> exportGcode(String name) throws Exception {
        GCodeExportHandler gcode = new GCodeExportHandler(projectService, null);
        gcode.setOnError(errors::add);
        gcode.exportToFile(dir.resolve(name));
        flushFx();
        // Any error posted during the export fails the test here, before the file is read.
        assertEquals(List.of(), errors);
        return Files.readAllLines(dir.resolve(name));
    }

    private String exportSvg(String name) throws Exception {
        SvgExportHandler svg = new SvgExportHandler(projectService, null);
        svg.setOnError(errors::add);
        svg.exportToFile(dir.resolve(name));
        flushFx();
        assertEquals(List.of(), errors);
        return Files.readString(dir.resolve(name));
    }

    /** Imports a 40 mm square from an SVG and returns its path. */
    private PathRefDto importSquare() throws IOException {
        List<PartStateDto> parts = new ArrayList<>();
        PartImportHandler importer = new PartImportHandler(projectService, null);
        importer.setOnPartImported(parts::add);
        importer.setOnError(errors::add);
        // writeString returns the path it wrote to, which is passed to the importer as a File. The
        // rect is 40 mm wide, from X 10 to 50.
        importer.importPartFile(Files.writeString(dir.resolve("square.svg"), """
                <svg xmlns="http://www.w3.org/2000/svg" width="100mm" height="100mm" viewBox="0 0 100 100">
                  <rect x="10" y="10" width="40" height="40"/>
                </svg>""").toFile());
        assertEquals(List.of(), errors);
        PartStateDto part = parts.getFirst();
        // The result points at the first path of the first part that was imported.
        return new PathRefDto(part.part().id(), part.paths().getFirst().id());
    }

    private void generate() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Setting the callback on every call means only this generation's completion counts. The
        // wait is limited to 20 seconds.
        generation.setOnGenerationComplete(done::countDown);
        Platform.runLater(() -> generation.startGeneration(handle));
        assertTrue(done.await(20, TimeUnit.SECONDS), "generation completed");
    }

    /** Waits until the FX thread has run what the handlers posted to it. */
    private static void flushFx() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // Platform.runLater runs tasks in the order they were posted, so by the time this latch
        // opens, every task posted before it has run.
        Platform.runLater(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    private static Map<String, Double> axes(String line) {
        // A TreeMap keyed by axis letter. If a letter appears twice on one line, the later value
        // replaces the earlier one.
        Map<String, Double> axes = new TreeMap<>();
        Matcher m = AXIS.matcher(line);
        while (m.find()) {
            axes.put(m.group(1), Double.parseDouble(m.group(2)));
        }
        return axes;
    }
}
