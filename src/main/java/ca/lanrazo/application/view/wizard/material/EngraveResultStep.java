package ca.lanrazo.application.view.wizard.material;

import ca.lanrazo.api.dto.library.GridCellDto;
import ca.lanrazo.application.view.wizard.WizardContext;

/**
 * Picks the winning engrave cell — a 2D {@code (feed, power)} grid since
 * engraving varies both axes. Label shows both feed and power so the user
 * can map a visual result back to the underlying values.
 */
public class EngraveResultStep extends AbstractGridResultStep {

    /**
     * MaterialTuningPresets and SummaryStep read the feed and power keys, and a preset is emitted
     * only when both are present.
     */
    public static final String KEY_WINNING_ROW = "engrave.result.row";
    public static final String KEY_WINNING_COL = "engrave.result.col";
    public static final String KEY_WINNING_FEED = "engrave.result.feed";
    public static final String KEY_WINNING_POWER = "engrave.result.power";

    public EngraveResultStep(GridRunState state) { super(state); }

    @Override String headerText() { return "Pick the Winning Engrave Cell"; }

    @Override
    String descriptionText() {
        return "Look at the physical test piece, find the cell that's clearly visible without being " +
               "scorched, and click the matching cell below. Layout: col 0 (left) = fastest feed, " +
               "row 0 (top) = lowest power.";
    }

    @Override
    String cellLabel(GridCellDto cell) {
        // Feed is rounded the same way as in recordWinningCell, so the label shows exactly the
        // value that gets saved.
        return "F" + Math.round(cell.feedRate()) + "\nS" + cell.power();
    }

    @Override
    void recordWinningCell(WizardContext ctx, GridCellDto cell) {
        ctx.setData(KEY_WINNING_ROW, cell.row());
        ctx.setData(KEY_WINNING_COL, cell.col());
        // Feed is stored as an int because its readers fetch it with Integer.class. For example, a
        // feed of 1833.4 is saved as 1833.
        ctx.setData(KEY_WINNING_FEED, (int) Math.round(cell.feedRate()));
        ctx.setData(KEY_WINNING_POWER, cell.power());
    }

    @Override public String getStepId() { return "engrave-result"; }
    @Override public String getTitle() { return "Engrave Results"; }
}
