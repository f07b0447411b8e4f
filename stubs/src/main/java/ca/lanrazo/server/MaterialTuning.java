// Stand-in for the LanraZo API server: the laser material tuning grid, written from the application's callers.
package ca.lanrazo.server;

import ca.lanrazo.api.dto.OperationCreateDto;
import ca.lanrazo.api.dto.ProjectStateDto.PartStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.GridCellDto;
import ca.lanrazo.api.dto.library.MaterialTuningGridRequest;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.client.MaterialTuningResult;
import ca.lanrazo.client.Project;
import ca.lanrazo.client.error.LanraZoException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The material tuning grid: a temporary project holding rows x cols squares of 6 mm and one laser operation per
 * square. Engrave rasters each square, the feed falling across the columns (column 0 = fastest) and the power rising
 * down the rows; cut traces each square, the feed likewise and the pass count rising down the rows at one power, the
 * passes stepping down through the thickness. The operations run row by row from column 0, so the gentlest cell comes
 * first.
 */
final class MaterialTuning {

    private static final double CELL = 6;
    private static final double GAP = 3;
    /** The stock thickness when the request gives none (engrave); the wizard's default material thickness. */
    private static final double DEFAULT_THICKNESS = 3;

    private record Result(Project project, List<GridCellDto> cells) implements MaterialTuningResult {
        @Override
        public void close() {
            project.close();
        }
    }

    private MaterialTuning() {
    }

    static MaterialTuningResult grid(Engine engine, MaterialTuningGridRequest req) {
        boolean engrave = "engrave".equals(req.mode());
        check(engrave || "cut".equals(req.mode()), "Unknown material tuning mode: " + req.mode());
        check(req.rows() != null && req.cols() != null && req.rows() >= 1 && req.cols() >= 1,
                "The grid needs at least one row and one column");
        check(req.feedMin() != null && req.feedMax() != null && req.feedMax() > req.feedMin(),
                "Max feed must exceed min feed");
        check(req.feedMin() > 0, "Min feed must be positive");
        if (engrave) {
            check(req.powerMin() != null && req.powerMax() != null && req.powerMax() > req.powerMin(),
                    "Max power must exceed min power");
            check(req.powerMin() >= 0 && req.powerMax() <= 1000, "Power must be an S value from 0 to 1000");
        } else {
            check(req.power() != null && req.power() >= 0 && req.power() <= 1000,
                    "Power must be an S value from 0 to 1000");
            check(req.passesMin() != null && req.passesMax() != null && req.passesMin() >= 1
                    && req.passesMax() >= req.passesMin(), "Max passes must be >= min passes (at least 1)");
        }
        ToolDto tool = req.toolId() == null ? null : engine.library().state().tool(req.toolId()).orElse(null);
        check(tool != null && "laser".equals(tool.kind()), "No laser tool with id " + req.toolId());

        int rows = req.rows();
        int cols = req.cols();
        List<GridCellDto> cells = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Whole mm/min, the value the wizard's result step shows and stores.
                double feed = Math.round(spread(req.feedMax(), req.feedMin(), c, cols));
                int power = engrave ? (int) Math.round(spread(req.powerMin(), req.powerMax(), r, rows)) : req.power();
                int passes = engrave ? 1 : (int) Math.round(spread(req.passesMin(), req.passesMax(), r, rows));
                cells.add(new GridCellDto(r, c, feed, power, passes));
            }
        }

        double width = cols * CELL + (cols + 1) * GAP;
        double height = rows * CELL + (rows + 1) * GAP;
        double thickness = req.thickness() != null ? req.thickness() : DEFAULT_THICKNESS;
        Project project = engine.newUnlistedProject(new Vec3(width, height, thickness), req.materialName());
        try {
            String suffix = req.materialName() == null || req.materialName().isBlank() ? "" : " — " + req.materialName();
            project.setup().rename((engrave ? "Engrave" : "Cut") + " tuning grid" + suffix);
            project.setup().setMachine(req.machineProfileId());
            PartStateDto part = importSquares(project, cells, width, height);
            Map<String, String> pathIds = new HashMap<>();
            for (PathDto path : part.paths()) {
                pathIds.put(path.name(), path.id());
            }
            List<OperationCreateDto> specs = new ArrayList<>();
            for (GridCellDto cell : cells) {
                Map<String, Object> props = new HashMap<>();
                props.put("hFeedRate", cell.feedRate());
                props.put("power", cell.power());
                props.put("numPasses", cell.numPasses());
                if (engrave && tool.diameter() > 0) {
                    // The line spacing an operation with a preset for this tool resolves to.
                    props.put("stepover", 0.4 * tool.diameter());
                }
                if (!engrave) {
                    props.put("cutSide", "on");
                    // The passes step down evenly through the material, the last one at its bottom.
                    props.put("zStep", cell.numPasses() > 1 ? thickness / (cell.numPasses() - 1) : 0.0);
                }
                String name = "R" + cell.row() + " C" + cell.col() + ": F" + Math.round(cell.feedRate())
                        + (engrave ? " S" + cell.power() : " x" + cell.numPasses());
                specs.add(new OperationCreateDto(engrave ? "laser_raster" : "laser_contour", name, null, null,
                        new PathRefDto(part.part().id(), pathIds.get(key(cell))), List.of(), props, null));
            }
            project.operations().createBatch(specs);
        } catch (RuntimeException e) {
            project.close();
            throw e;
        }
        return new Result(project, List.copyOf(cells));
    }

    /** Imports the squares as one part through a temporary SVG; each square's path is named by {@link #key}. */
    private static PartStateDto importSquares(Project project, List<GridCellDto> cells, double width, double height) {
        StringBuilder svg = new StringBuilder(String.format(Locale.ROOT,
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%smm\" height=\"%smm\" viewBox=\"0 0 %s %s\">%n",
                width, height, width, height));
        for (GridCellDto cell : cells) {
            // Row 0 at the top: the SVG's y axis points down.
            svg.append(String.format(Locale.ROOT, "<rect id=\"%s\" x=\"%s\" y=\"%s\" width=\"%s\" height=\"%s\"/>%n",
                    key(cell), GAP + cell.col() * (CELL + GAP), GAP + cell.row() * (CELL + GAP), CELL, CELL));
        }
        svg.append("</svg>\n");
        Path file = null;
        try {
            file = Files.createTempFile("lanrazo-tuning-grid", ".svg");
            Files.writeString(file, svg);
            return project.parts().importSvg(file.toString(), "Tuning grid");
        } catch (IOException e) {
            throw new LanraZoException("Could not write the tuning grid drawing: " + e.getMessage(), e);
        } finally {
            if (file != null) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException ignored) {
                    // a temp file left behind
                }
            }
        }
    }

    private static String key(GridCellDto cell) {
        return "r" + cell.row() + "c" + cell.col();
    }

    /** Value {@code i} of {@code n} spread evenly from {@code from} to {@code to}; {@code from} when n is 1. */
    private static double spread(double from, double to, int i, int n) {
        return n == 1 ? from : from + (to - from) * i / (n - 1);
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new LanraZoException(message);
        }
    }
}
