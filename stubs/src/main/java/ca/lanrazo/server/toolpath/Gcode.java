// Stand-in for the LanraZo API (server): G-code export of the toolpath engine, written from the application's callers.
package ca.lanrazo.server.toolpath;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.CoolantConfigDto;
import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.toolpath.GcodeExportRequest;
import ca.lanrazo.api.dto.toolpath.ToolMoveDto;
import ca.lanrazo.server.toolpath.ToolpathEngine.Input;
import ca.lanrazo.server.toolpath.ToolpathEngine.Op;
import ca.lanrazo.server.toolpath.ToolpathEngine.Result;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * G-code from the moves: G21/G90, G0/G1/G2/G3 with feeds, M3 S rpm for spindle operations, M4 S
 * power for laser ones, the machine's coolant codes, M5 and M2. The dialect changes one thing:
 * plain grbl has no tool changer, so a tool change is a comment and a pause (M0) instead of T M6.
 */
final class Gcode {

    private Gcode() {
    }

    /** Three decimals at most, no trailing zeros, no "-0". */
    static String num(double v) {
        String s = BigDecimal.valueOf(v).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return "-0".equals(s) ? "0" : s;
    }

    private static final class Writer {
        final StringBuilder sb = new StringBuilder();

        void line(String s) {
            sb.append(s).append('\n');
        }
    }

    static String write(Input in, Result r, GcodeExportRequest req) {
        MachineDto machine = in.machine();
        String dialect = req != null && req.gcodeDialect() != null ? req.gcodeDialect()
                : machine != null && machine.gcodeDialect() != null ? machine.gcodeDialect() : "grbl";
        boolean comments = req == null || req.includeComments() == null || req.includeComments();
        Set<String> only = req == null || req.operationIds() == null ? null : new HashSet<>(req.operationIds());
        double safeZ = in.state().project() == null ? 5 : in.state().project().safeZ();

        Writer w = new Writer();
        w.line("(LanraZo G-code" + (in.state().project() == null ? "" : ": " + clean(in.state().project().name())) + ")");
        if (comments && machine != null) {
            w.line("(Machine: " + clean(machine.name()) + ", dialect " + dialect + ")");
        }
        w.line("G21");
        w.line("G90");

        Op c = null;
        boolean include = false;
        String tool = null;
        boolean firstTool = true;
        Integer spindleRpm = null;
        String coolantOff = null;
        double feed = -1;
        Vec3 prev = null;
        Vec3 out = null;
        for (ToolMoveDto m : r.moves()) {
            if (!m.positional()) {
                if (!Moves.OPERATION.equals(m.type())) {
                    continue;
                }
                if (include) {
                    coolantOff = endOperation(w, c, coolantOff);
                }
                OperationDto op = in.state().operation(m.comment()).orElse(null);
                c = op == null ? null : ToolpathEngine.context(in, op);
                include = c != null && (only == null || only.contains(op.id()));
                if (!include) {
                    continue;
                }
                if (comments) {
                    w.line("(" + clean(op.name()) + ")");
                }
                if (c.laser()) {
                    if (spindleRpm != null) {
                        w.line("M5");
                        spindleRpm = null;
                    }
                    w.line("M4 S" + c.power());
                    continue;
                }
                if (!Objects.equals(tool, c.toolKey())) {
                    if (spindleRpm != null) {
                        w.line("M5");
                        spindleRpm = null;
                    }
                    toolChange(w, in, c, machine, dialect, firstTool);
                    tool = c.toolKey();
                    firstTool = false;
                }
                if (spindleRpm == null || spindleRpm != c.rpm()) {
                    boolean wasOff = spindleRpm == null;
                    w.line("M3 S" + c.rpm());
                    spindleRpm = c.rpm();
                    if (wasOff && machine != null && machine.spinUpTime() > 0) {
                        w.line("G4 P" + num(machine.spinUpTime()));
                    }
                }
                CoolantConfigDto coolant = coolant(c, machine);
                if (coolant != null && coolant.onCode() != null) {
                    w.line(coolant.onCode());
                    coolantOff = coolant.offCode();
                }
                continue;
            }
            Vec3 t = m.target();
            if (include) {
                if (prev != null && !prev.equals(out)) {
                    // Operations left out moved the tool: go back to where this one carries on.
                    w.line("G0 Z" + num(Math.max(safeZ, prev.z())));
                    w.line("G0 X" + num(prev.x()) + " Y" + num(prev.y()));
                    w.line("G0 Z" + num(prev.z()));
                }
                StringBuilder s = new StringBuilder();
                boolean arc = Stats.arc(m);
                if (!Stats.cutting(m)) {
                    s.append("G0");
                } else {
                    s.append(arc ? ("arc_cw".equals(m.type()) ? "G2" : "G3") : "G1");
                }
                s.append(" X").append(num(t.x())).append(" Y").append(num(t.y())).append(" Z").append(num(t.z()));
                if (arc && prev != null) {
                    s.append(" I").append(num(m.arcCenter().x() - prev.x()))
                            .append(" J").append(num(m.arcCenter().y() - prev.y()));
                }
                if (Stats.cutting(m)) {
                    boolean vertical = prev != null && Math.abs(prev.x() - t.x()) < 1e-9 && Math.abs(prev.y() - t.y()) < 1e-9;
                    double f = c == null ? 1000 : vertical && !c.laser() ? c.vFeed() : c.hFeed();
                    if (f != feed) {
                        s.append(" F").append(num(f));
                        feed = f;
                    }
                    if (m.power() != null) {
                        s.append(" S").append(m.power());
                    }
                }
                w.line(s.toString());
                out = t;
            }
            prev = t;
        }
        if (include) {
            endOperation(w, c, coolantOff);
        }
        w.line("M5");
        w.line("M2");
        return w.sb.toString();
    }

    /** Laser off after a laser operation; coolant off after a spindle one. Returns the pending coolant-off code. */
    private static String endOperation(Writer w, Op c, String coolantOff) {
        if (c != null && c.laser()) {
            w.line("M5");
        }
        if (coolantOff != null) {
            w.line(coolantOff);
        }
        return null;
    }

    private static void toolChange(Writer w, Input in, Op c, MachineDto machine, String dialect, boolean first) {
        int number = 1;
        if (c.tool() != null && c.tool().toolNumber() > 0) {
            number = c.tool().toolNumber();
        } else if (c.tool() != null && in.tools() != null) {
            number = in.tools().indexOf(c.tool()) + 1;
        }
        String name = c.tool() == null ? "default " + num(c.diameter()) + " mm tool" : clean(c.tool().name());
        if (machine != null && machine.supportsToolChange() && !"grbl".equalsIgnoreCase(dialect)) {
            w.line("T" + number + " M6");
            return;
        }
        if (!first) {
            w.line("(Change tool: T" + number + " " + name + ")");
            w.line("M0");
        } else {
            w.line("(Tool: T" + number + " " + name + ")");
        }
    }

    /** The machine's coolant for the preset's coolant setting: mist, or flood on the air/M8 output. */
    private static CoolantConfigDto coolant(Op c, MachineDto machine) {
        if (machine == null || c.preset() == null || c.preset().coolant() == null) {
            return null;
        }
        return switch (c.preset().coolant()) {
            case "mist" -> machine.mistCoolant();
            case "flood", "air" -> machine.airCoolant();
            default -> null;
        };
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace('(', '[').replace(')', ']').replace('\n', ' ');
    }
}
