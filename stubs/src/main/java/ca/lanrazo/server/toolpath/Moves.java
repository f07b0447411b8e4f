// Stand-in for the LanraZo API (server): the move list the toolpath engine writes, written from the application's callers.
package ca.lanrazo.server.toolpath;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.toolpath.ToolMoveDto;
import ca.lanrazo.server.toolpath.Geom.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends moves and tracks the tool position. Every operation starts with a non-positional
 * {@code "operation"} move whose comment is the operation id; G-code, stats and SVG read the
 * operation's feeds and tool from it.
 */
final class Moves {

    static final String OPERATION = "operation";

    final List<ToolMoveDto> list = new ArrayList<>();
    private final double safeZ;
    private final double clearance;
    private double x;
    private double y;
    private double z;
    private boolean known;
    /** Laser power of the current operation's cuts; null for spindle operations. */
    private Integer power;

    Moves(double safeZ, double clearance) {
        this.safeZ = safeZ;
        this.clearance = clearance;
    }

    void operation(String opId, Integer laserPower) {
        list.add(new ToolMoveDto(OPERATION, null, null, false, null, opId));
        power = laserPower;
    }

    /** Up to safe Z (spindle operations; a laser stays at its height). */
    void retract() {
        if (known && power == null && z < safeZ - 1e-9) {
            add("rapid", x, y, safeZ, null, null, null);
        }
    }

    /** Gets the tool to (tx, ty) at cutting height tz: straight down when it is already above, else retract, rapid, plunge. */
    void travelTo(double tx, double ty, double tz) {
        boolean here = known && Math.abs(x - tx) < 1e-6 && Math.abs(y - ty) < 1e-6;
        if (power != null) {
            if (!here || Math.abs(z - tz) > 1e-9) {
                add("rapid", tx, ty, tz, null, null, null);
            }
            return;
        }
        if (here && z >= tz - 1e-9) {
            plunge(tz);
            return;
        }
        retract();
        add("rapid", tx, ty, safeZ, null, null, null);
        if (clearance > tz && clearance < safeZ) {
            add("rapid", tx, ty, clearance, null, null, null);
        }
        plunge(tz);
    }

    void plunge(double tz) {
        if (Math.abs(z - tz) > 1e-9) {
            add("linear", x, y, tz, null, null, "plunge");
        }
    }

    /** A vertical move over or back down from a tab. */
    void tabZ(double tz) {
        if (Math.abs(z - tz) > 1e-9) {
            add("linear", x, y, tz, power, null, "tab");
        }
    }

    void cut(double tx, double ty, double tz) {
        add("linear", tx, ty, tz, power, null, null);
    }

    /** A laser move with the beam off (across a tab). */
    void dark(double tx, double ty, double tz) {
        add("linear", tx, ty, tz, 0, null, "tab");
    }

    void to(Node n, double tz) {
        if (n.arc()) {
            add(n.cw() ? "arc_cw" : "arc_ccw", n.x(), n.y(), tz, power, new Vec3(n.cx(), n.cy(), tz), null);
        } else {
            cut(n.x(), n.y(), tz);
        }
    }

    private void add(String type, double tx, double ty, double tz, Integer p, Vec3 center, String comment) {
        list.add(new ToolMoveDto(type, new Vec3(tx, ty, tz), center, true, p, comment));
        x = tx;
        y = ty;
        z = tz;
        known = true;
    }
}
