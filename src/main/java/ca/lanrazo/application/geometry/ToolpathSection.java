/*
 * Builds the toolpath part of a text diagnostics report by walking the move list once, keeping
 * only positional moves and comparing each with the target of the positional move before it.
 * processMove tallies each move into one shared Counts instance and asks collectFlags for arc and
 * entry flags. Formatted lines for flagged moves collect in a list capped at FLAGGED_MOVE_CAP.
 * After the walk, a summary line and then the flagged lines are written to the caller's
 * StringBuilder, and three of the counters are returned.
 */
package ca.lanrazo.application.geometry;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.toolpath.ToolMoveDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ToolpathSection {
    /**
     * Largest arc sweep drawn as a single segment: an arc of 4° gives ceil(4/5) = 1 segment and
     * can count as chorded, while 12° gives ceil(2.4) = 3 segments and does not.
     */
    private static final double MOVE_SEGMENT_ANGLE_RAD = Math.toRadians(5.0);
    /**
     * Only this many flagged lines are kept, while flaggedMoves still counts every flagged move so
     * the overflow can be reported.
     */
    private static final int FLAGGED_MOVE_CAP = 80;

    private ToolpathSection() {
    }

    /**
     * Append the toolpath diagnostics section, flagging arc-to-chord
     * simplifications and cut-entry transitions. Returns a three-element array
     * {@code {arcNoCenter, arcChorded, entry}} of the internal counts.
     */
    static int[] append(StringBuilder sb, List<ToolMoveDto> toolpathMoves) {
        // A null move list is treated as empty, which later prints "(no toolpath generated)".
        List<ToolMoveDto> moves = toolpathMoves == null ? List.of() : toolpathMoves;
        sb.append("\n--- toolpath ---\n");

        Counts counts = new Counts();
        List<String> flagged = new ArrayList<>();
        Vec3 prev = null;
        boolean prevCutting = false;
        for (int i = 0; i < moves.size(); i++) {
            ToolMoveDto move = moves.get(i);
            // Non-positional moves update neither prev nor the cutting state, so the next
            // positional move is compared with the last positional target.
            if (!move.positional()) {
                continue;
            }
            // The returned flag becomes prevCutting, which is what lets collectFlags detect a
            // travel-to-cut transition on the next positional move.
            prevCutting = processMove(counts, flagged, i, prev, prevCutting, move);
            prev = move.target();
        }

        appendSummary(sb, moves.size(), counts);
        appendFlagged(sb, moves.isEmpty(), flagged, counts);
        return new int[]{counts.arcNoCenter, counts.arcChorded, counts.entry};
    }

    /** Update the counters for one positional move and return its cutting flag. */
    private static boolean processMove(Counts c, List<String> flagged, int i, Vec3 prev, boolean prevCutting,
            ToolMoveDto mv) {
        c.positional++;
        boolean isArc = isArcMove(mv.type());
        // Any type other than linear, arc_cw or arc_ccw, including null, counts as travel.
        boolean isCut = isCuttingMove(mv.type());
        if (isCut) {
            c.cutting++;
        } else {
            c.travel++;
        }
        if (isArc) {
            c.arcs++;
        }
        // The first positional move has no start point, so it is counted but never flagged, even
        // when it cuts.
        if (prev == null) {
            return isCut;
        }

        List<String> flags = collectFlags(c, prev, prevCutting, mv, isArc, isCut);
        if (!flags.isEmpty()) {
            c.flaggedMoves++;
        }
        // flaggedMoves grows for every flagged move but the list stops at the cap, so
        // appendFlagged can print how many lines were dropped.
        if (!flags.isEmpty() && flagged.size() < FLAGGED_MOVE_CAP) {
            flagged.add(formatFlagged(i, prev, mv, flags));
        }
        return isCut;
    }

    /** Compute the per-move flags ({@code ARC-NO-CENTER}, {@code ARC->CHORD}, {@code ENTRY}). */
    private static List<String> collectFlags(Counts c, Vec3 prev, boolean prevCutting, ToolMoveDto mv, boolean isArc,
            boolean isCut) {
        List<String> flags = new ArrayList<>();
        // The two arc flags are exclusive: a missing center takes precedence, so
        // moveArcCollapsesToChord is only reached with a center present.
        if (isArc && mv.arcCenter() == null) {
            c.arcNoCenter++;
            flags.add("ARC-NO-CENTER(drawn as chord)");
        } else if (isArc && moveArcCollapsesToChord(prev, mv)) {
            c.arcChorded++;
            flags.add("ARC->CHORD{" + moveChordDetail(prev, mv) + "}");
        }

        boolean transitionEntry = isCut && !prevCutting;
        boolean commentEntry = hasEntryComment(mv.comment());
        if (transitionEntry) {
            flags.add("ENTRY(travel->cut)");
        }
        if (commentEntry) {
            flags.add("ENTRY(comment:" + mv.comment().trim() + ")");
        }
        // A move that is an entry both by transition and by comment still adds only one to entry.
        if (transitionEntry || commentEntry) {
            c.entry++;
        }
        return flags;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator; len is the straight XY distance between
     * the endpoints, ignoring Z and any arc bulge.
     */
    private static String formatFlagged(int i, Vec3 prev, ToolMoveDto mv, List<String> flags) {
        return String.format(Locale.ROOT, "  move %d %s (%.2f,%.2f)->(%.2f,%.2f) len=%.2fmm %s",
                i, mv.type(), prev.x(), prev.y(), mv.target().x(), mv.target().y(),
                DiagnosticGeometry.dist2d(prev.x(), prev.y(), mv.target().x(), mv.target().y()),
                String.join(" ", flags));
    }

    private static void appendSummary(StringBuilder sb, int moveCount, Counts c) {
        sb.append(String.format(Locale.ROOT,
                "moves=%d positional=%d cutting=%d travel=%d arc=%d arcNoCenter=%d arcChorded=%d entryMoves=%d%n",
                moveCount, c.positional, c.cutting, c.travel, c.arcs, c.arcNoCenter, c.arcChorded, c.entry));
    }

    private static void appendFlagged(StringBuilder sb, boolean noMoves, List<String> flagged, Counts c) {
        if (noMoves) {
            sb.append("(no toolpath generated)\n");
        } else if (flagged.isEmpty()) {
            sb.append("(no flagged moves)\n");
        } else {
            flagged.forEach(f -> sb.append(f).append('\n'));
            // A move can add to entry and to an arc counter, so flagged moves are counted apart.
            int total = c.flaggedMoves;
            // With 95 flagged moves and 80 kept, this prints "... 15 more flagged moves".
            if (total > FLAGGED_MOVE_CAP) {
                sb.append("  ... ").append(total - flagged.size()).append(" more flagged moves\n");
            }
        }
    }

    /** Mutable counters accumulated while classifying toolpath moves. */
    private static final class Counts {
        private int positional;
        private int cutting;
        private int travel;
        private int arcs;
        private int arcNoCenter;
        private int arcChorded;
        private int entry;
        private int flaggedMoves;
    }

    static boolean isArcMove(String type) {
        return "arc_cw".equals(type) || "arc_ccw".equals(type);
    }

    static boolean isCuttingMove(String type) {
        return "linear".equals(type) || isArcMove(type);
    }

    static boolean hasEntryComment(String comment) {
        if (comment == null) {
            return false;
        }
        // Case-insensitive substring test, so words such as "leading" or "ramped" also match.
        String c = comment.toLowerCase(Locale.ROOT);
        return c.contains("entry") || c.contains("lead") || c.contains("plunge") || c.contains("ramp");
    }

    static boolean moveArcCollapsesToChord(Vec3 prev, ToolMoveDto mv) {
        Vec3 c = mv.arcCenter();
        if (c == null) {
            return true;
        }
        double sweep = DiagnosticGeometry.arcSweep(prev, mv.target(), c, "arc_cw".equals(mv.type()));
        // A sweep of zero still yields one segment through Math.max, so such an arc is judged by
        // its radius alone.
        int segments = Math.max(1, (int) Math.ceil(Math.abs(sweep) / MOVE_SEGMENT_ANGLE_RAD));
        double radius = Math.hypot(prev.x() - c.x(), prev.y() - c.y());
        // Arcs with a radius of 0.05 mm or less are not reported even when drawn as one segment.
        return segments <= 1 && radius > 0.05;
    }

    static String moveChordDetail(Vec3 prev, ToolMoveDto mv) {
        Vec3 c = mv.arcCenter();
        if (c == null) {
            return "no-center";
        }
        // Recomputes sweep and radius the same way as moveArcCollapsesToChord; sweep is in radians
        // and converted to degrees only for display.
        double sweep = DiagnosticGeometry.arcSweep(prev, mv.target(), c, "arc_cw".equals(mv.type()));
        double radius = Math.hypot(prev.x() - c.x(), prev.y() - c.y());
        double chord = DiagnosticGeometry.dist2d(prev.x(), prev.y(), mv.target().x(), mv.target().y());
        return String.format(Locale.ROOT, "sweep=%.3f° r=%.3fmm chord=%.3fmm center=(%.3f,%.3f)",
                Math.toDegrees(sweep), radius, chord, c.x(), c.y());
    }
}
