/*
 * Imports small sample files of each supported drawing format through PartImportHandler into a
 * project on an embedded backend. It then checks the parts reported through the handler's imported
 * and error callbacks. Each test writes its file into the shared temp directory, imports it, and
 * compares the closed flag of every path in order, plus the part's width and height in
 * millimetres. The STL test instead attaches files to a new surface-roughing operation and
 * inspects the resulting height grid. The backend starts once for the class, while each test gets
 * its own project, service and handler, and closes the project afterwards.
 */
package ca.lanrazo.application.controller.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.api.dto.OperationCreateDto;
import ca.lanrazo.api.dto.ProjectStateDto.PartStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;
import ca.lanrazo.application.FxTestThread;
import ca.lanrazo.application.backend.CamBackend;
import ca.lanrazo.application.controller.OperationController;
import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.session.ProjectHandle;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File > Import SVG/DXF/Excellon/Gerber/STEP and Rough 3D's surface file, against an embedded backend. */
class PartImportHandlerTest {

    /**
     * Static so that the class-wide backend and every test's sample files share one directory.
     */
    @TempDir
    static Path dir;
    /**
     * Started once before all tests and closed after them, so every test reuses the same backend.
     */
    private static CamBackend backend;
    private ProjectHandle handle;
    private ProjectService projectService;
    private PartImportHandler handler;
    /**
     * Filled by the handler's callbacks. As instance fields they start empty for each test,
     * because JUnit makes a new instance per test method.
     */
    private final List<PartStateDto> imported = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    @BeforeAll
    static void start() {
        backend = FxTestThread.embeddedBackend(dir);
    }

    @AfterAll
    static void stop() {
        backend.close();
    }

    @BeforeEach
    void openProject() {
        // A fresh project per test keeps parts from earlier imports out of later assertions. The
        // handle posts its updates to the FX thread.
        handle = new ProjectHandle(backend.client().newProject(null, null, null), Platform::runLater);
        // Runnable::run makes the service's second executor run its tasks at once on the calling
        // thread.
        projectService = new ProjectService(null, backend.client(), Platform::runLater, Runnable::run);
        // The handler imports into the service's active project, so this must happen before any
        // import.
        projectService.adoptActive(handle);
        handler = new PartImportHandler(projectService, null);
        handler.setOnPartImported(imported::add);
        handler.setOnError(errors::add);
    }

    @AfterEach
    void closeProject() {
        handle.close();
    }

    @Test
    void svgShapesInMillimetresBecomeOnePart() throws IOException {
        PartStateDto part = importOne("shapes.svg", """
                <svg xmlns="http://www.w3.org/2000/svg" width="100mm" height="100mm" viewBox="0 0 100 100">
                  <rect x="10" y="10" width="40" height="20"/>
                  <circle cx="70" cy="20" r="10"/>
                </svg>""");
        // Millimetre units with a matching 100-unit viewBox make one unit equal one mm. The rect
        // spans x 10–50 and the circle 60–80, so the width is 80 − 10 = 70. The y extent runs
        // 10–30, so the height is 20.
        assertPart(part, List.of(true, true), 70, 20);
    }

    @Test
    void svgSplitMakesOnePartPerTopLevelGroup() throws IOException {
        // The true last argument splits the drawing, giving one part per top-level g element, as
        // the two imported parts show.
        handler.importPartFile(write("groups.svg", """
                <svg xmlns="http://www.w3.org/2000/svg" width="96" height="96">
                  <g><rect x="0" y="0" width="96" height="48"/></g>
                  <g transform="translate(10,0)"><line x1="0" y1="0" x2="48" y2="0"/><line x1="0" y1="0" x2="0" y2="48"/></g>
                </svg>"""), 0, 0, true);
        assertEquals(List.of(), errors);
        assertEquals(2, imported.size());
        assertPart(imported.get(0), List.of(true), 25.4, 12.7);  // 96 px = 1 in
        // Both lines are open paths. The group's translate shifts them but keeps their 48 px =
        // 12.7 mm extent in each direction.
        assertPart(imported.get(1), List.of(false, false), 12.7, 12.7);
    }

    @Test
    void dxfCircleAndOpenPolyline() throws IOException {
        PartStateDto part = importOne("plate.dxf", String.join("\n",
                "0", "SECTION", "2", "ENTITIES",
                "0", "CIRCLE", "8", "0", "10", "50", "20", "50", "40", "10",
                "0", "LWPOLYLINE", "8", "0", "90", "3", "70", "0", "10", "0", "20", "0", "10", "30", "20", "0", "10", "30", "20", "20",
                "0", "ENDSEC", "0", "EOF", ""));
        // The circle at (50,50) with radius 10 spans 40–60. The polyline has flag 0, so it is
        // open, and it runs from (0,0) to (30,20). Together, x and y both span 0–60.
        assertPart(part, List.of(true, false), 60, 60);
    }

    @Test
    void excellonHolesAreCirclesOfTheToolDiameter() throws IOException {
        PartStateDto part = importOne("holes.drl",
                "M48\nMETRIC,TZ\nT1C1.0\n%\nT1\nX0.0Y0.0\nX10.0Y0.0\nX10.0Y5.0\nM30\n");
        // Holes at x 0 and 10 drilled with the 1 mm tool reach from −0.5 to 10.5, a width of 11.
        // Holes at y 0 and 5 reach from −0.5 to 5.5, a height of 6.
        assertPart(part, List.of(true, true, true), 11, 6);
    }

    @Test
    void gerberTraceAndPad() throws IOException {
        PartStateDto part = importOne("board.gbr",
                "%FSLAX24Y24*%\n%MOMM*%\n%ADD10C,1.0*%\n%ADD11R,2.0X2.0*%\n"
                        + "D10*\nX0Y0D02*\nG01X200000Y0D01*\nD11*\nX300000Y0D03*\nM02*\n");
        // With 4 decimal digits, X200000 is 20 mm and X300000 is 30 mm. The trace is an open path
        // and the flashed 2 mm square pad is closed. The width is 30 + 1 = 31 from the trace start
        // at 0, and the height is the pad's 2.
        assertPart(part, List.of(false, true), 31, 2);
    }

    @Test
    void stepOutlineOfItsPointsExtent() throws IOException {
        PartStateDto part = importOne("block.step", """
                ISO-10303-21;
                DATA;
                #1=CARTESIAN_POINT('',(0.,0.,0.));
                #2=CARTESIAN_POINT('',(25.,0.,0.));
                #3=CARTESIAN_POINT('',(25.,15.,5.));
                ENDSEC;
                END-ISO-10303-21;""");
        // Only the x and y of the points count, giving 25 by 15; the z of 5 is dropped. The
        // outline is one closed path.
        assertPart(part, List.of(true), 25, 15);
    }

    @Test
    void unreadableFileShowsWhy() throws IOException {
        // The path data ends in the middle of a command, so the import fails and reports through
        // the error callback instead of throwing.
        handler.importPartFile(write("broken.svg", "<svg><path d='M 0 0 L"));
        assertEquals(List.of(), imported);
        assertEquals(1, errors.size());
        assertTrue(errors.getFirst().startsWith("Could not import broken.svg: Not an SVG file"), errors.getFirst());
    }

    @Test
    void asciiAndBinaryStlBecomeTheOperationsHeightGrid() throws IOException {
        // A 10 x 10 mm square base rising to a 5 mm apex, as 4 facets.
        double[][] facets = new double[4][];
        double[][] base = {{0, 0}, {10, 0}, {10, 10}, {0, 10}};
        StringBuilder ascii = new StringBuilder("solid pyramid\n");
        // Standard binary STL layout: an 80-byte header, then the facet count as a little-endian
        // int at offset 80, then 50 bytes per facet.
        ByteBuffer binary = ByteBuffer.allocate(84 + 4 * 50).order(ByteOrder.LITTLE_ENDIAN).putInt(80, 4).position(84);
        for (int i = 0; i < 4; i++) {
            double[] a = base[i], b = base[(i + 1) % 4];
            // Each facet joins one base edge at z 0 to the apex at (5,5,5).
            facets[i] = new double[] {a[0], a[1], 0, b[0], b[1], 0, 5, 5, 5};
            ascii.append("facet normal 0 0 0\nouter loop\n");
            // The zero normal comes first in each record, and the three vertices follow.
            binary.putFloat(0).putFloat(0).putFloat(0);
            for (int k = 0; k < 9; k += 3) {
                ascii.append("vertex ").append(facets[i][k]).append(' ').append(facets[i][k + 1]).append(' ')
                        .append(facets[i][k + 2]).append('\n');
                binary.putFloat((float) facets[i][k]).putFloat((float) facets[i][k + 1]).putFloat((float) facets[i][k + 2]);
            }
            ascii.append("endloop\nendfacet\n");
            // The 2-byte attribute field closes each 50-byte facet record.
            binary.putShort((short) 0);
        }
        Path binaryFile = dir.resolve("pyramid-bin.stl");
        Files.write(binaryFile, binary.array());
        OperationController operations = new OperationController(projectService, null, null);
        // Both files must yield the same grid, each attached to its own new operation.
        for (java.io.File stl : List.of(write("pyramid.stl", ascii + "endsolid pyramid\n"), binaryFile.toFile())) {
            String opId = handle.project().createOperation(new OperationCreateDto(
                    "surface_roughing", "Rough 3D", null, null, null, List.of(), Map.of(), null)).id();
            operations.attachSurface(opId, stl);
            SurfaceGeometryDto grid = handle.project().surfaceGeometry(opId).orElseThrow();
            // The grid bounds follow the mesh: x and y from 0 to 10, z from 0 to 5.
            assertEquals(List.of(0.0, 0.0, 10.0, 10.0, 0.0, 5.0),
                    List.of(grid.min().x(), grid.min().y(), grid.max().x(), grid.max().y(), grid.zMin(), grid.zMax()));
            // The middle cell is near the apex, a corner cell near the base.
            assertEquals(5.0, grid.heights().get(grid.rows() / 2).get(grid.cols() / 2), 0.3);
            assertEquals(0.0, grid.heights().getFirst().getFirst(), 0.3);
            // The project state must also mark the operation as having a surface. The file path in
            // the message shows which of the two files failed.
            assertTrue(handle.project().state().operation(opId).orElseThrow().surfaceAttached(), stl.toString());
        }
    }

    /**
     * Fails the test on any error, or on any count of parts other than one.
     */
    private PartStateDto importOne(String name, String content) throws IOException {
        handler.importPartFile(write(name, content));
        assertEquals(List.of(), errors);
        assertEquals(1, imported.size());
        return imported.getFirst();
    }

    private static java.io.File write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    /**
     * Compares the closed flag of each path in order, then the width and height within 1e-6.
     */
    private static void assertPart(PartStateDto part, List<Boolean> closed, double width, double height) {
        assertEquals(closed, part.paths().stream().map(PathDto::closed).toList());
        assertEquals(width, part.part().width(), 1e-6, "width");
        assertEquals(height, part.part().height(), 1e-6, "height");
    }
}
