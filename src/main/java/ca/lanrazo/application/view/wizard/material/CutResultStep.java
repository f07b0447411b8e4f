/*
 * Labels each grid button with its feed and pass count and, when the user picks one, stores that
 * cell's row, column, rounded feed and passes in the wizard context under the cut.result.* keys.
 */
package ca.lanrazo.application.view.wizard.material;

import ca.lanrazo.api.dto.library.GridCellDto;
import ca.lanrazo.application.view.wizard.WizardContext;

/**
 * Result step of the cut-tuning wizard — pick the winning cell. Wraps
 * {@link AbstractGridResultStep} and records the chosen (row, col, feed,
 * passes) into the wizard context under the {@code KEY_WINNING_*} keys.
 */
public class CutResultStep extends AbstractGridResultStep {

    public static final String KEY_WINNING_ROW = "cut.result.row";
    public static final String KEY_WINNING_COL = "cut.result.col";
    public static final String KEY_WINNING_FEED = "cut.result.feed";
    public static final String KEY_WINNING_PASSES = "cut.result.passes";

    public CutResultStep(GridRunState state) {
        super(state);
    }

    @Override
    String headerText() {
        return "Pick the Winning Cut Cell";
    }

    @Override
    String descriptionText() {
        return "Find the cell with the fewest passes / fastest feed that still cut cleanly through, "
            + "and click it. Layout: col 0 (left) = fastest feed, row 0 (top) = fewest passes.";
    }

    @Override
    String cellLabel(GridCellDto cell) {
        // A cell with feed 123.6 and 2 passes reads "F124" above "2p".
        return "F" + Math.round(cell.feedRate()) + "\n" + cell.numPasses() + "p";
    }

    @Override
    void recordWinningCell(WizardContext ctx, GridCellDto cell) {
        // Called both when a button is picked and from saveData, so the keys track the latest
        // pick. The feed is rounded and stored as an int, e.g. 399.5 becomes 400, while row,
        // column and passes are stored as the cell gives them.
        ctx.setData(KEY_WINNING_ROW, cell.row());
        ctx.setData(KEY_WINNING_COL, cell.col());
        ctx.setData(KEY_WINNING_FEED, (int) Math.round(cell.feedRate()));
        ctx.setData(KEY_WINNING_PASSES, cell.numPasses());
    }

    @Override
    public String getStepId() {
        return "cut-result";
    }

    @Override
    public String getTitle() {
        return "Cut Results";
    }
}
