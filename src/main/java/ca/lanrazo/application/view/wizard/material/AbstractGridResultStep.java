package ca.lanrazo.application.view.wizard.material;

import ca.lanrazo.api.dto.library.GridCellDto;
import ca.lanrazo.application.view.wizard.BaseWizardStep;
import ca.lanrazo.application.view.wizard.ValidationResult;
import ca.lanrazo.application.view.wizard.WizardContext;
import ca.lanrazo.client.MaterialTuningResult;

import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

/**
 * Shared base for the result step of the tuning-grid wizards.
 *
 * <p>Renders the result grid in a clickable layout and lets the user pick the
 * winning cell via button selection. Subclasses provide the per-wizard
 * header/description text, the per-cell label (shown as button text), and a
 * hook that records the winning cell's parameters into wizard context under
 * wizard-specific keys.
 */
abstract class AbstractGridResultStep extends BaseWizardStep {

    /**
     * This holder is shared with the run step. The grid is re-read from it on every loadData,
     * never cached here.
     */
    private final GridRunState state;
    private final ToggleGroup selection = new ToggleGroup();
    private GridPane resultGrid;
    /** The result whose buttons are shown; the pick belongs to it. */
    private MaterialTuningResult shownResult;
    /**
     * Set on first loadData so the toggle listener can record a pick immediately. Before that,
     * picks are ignored because this is null.
     */
    private WizardContext cachedContext;

    AbstractGridResultStep(GridRunState state) {
        this.state = state;
        buildShell();
    }

    /** Header text shown above the description. */
    abstract String headerText();

    /** Body description text. */
    abstract String descriptionText();

    /** Button text for one cell (e.g. {@code "F100\n2p"}). */
    abstract String cellLabel(GridCellDto cell);

    /** Persist the user's winning cell into wizard context under wizard-specific keys. */
    abstract void recordWinningCell(WizardContext ctx, GridCellDto cell);

    private void buildShell() {
        addSectionHeader(headerText());
        addDescription(descriptionText());
        addSpacing(10);

        resultGrid = new GridPane();
        resultGrid.setHgap(6);
        resultGrid.setVgap(6);
        GridPane.setColumnSpan(resultGrid, 2);
        grid.add(resultGrid, 0, 100);

        selection.selectedToggleProperty().addListener((obs, old, picked) -> {
            // picked is null when the user clicks the selected button again to deselect it;
            // validate() then fails until a cell is picked.
            if (picked == null || cachedContext == null) return;
            GridCellDto cell = (GridCellDto) picked.getUserData();
            recordWinningCell(cachedContext, cell);
        });
    }

    /**
     * Rebuilt on every load that finds a newly generated result, which replaces the previous
     * buttons and drops their pick. With no result yet, only the hint label is shown.
     */
    private void rebuildGrid() {
        MaterialTuningResult result = state.get();
        if (result != null && result == shownResult) return;
        shownResult = result;
        resultGrid.getChildren().clear();
        selection.getToggles().clear();
        if (result == null) {
            resultGrid.add(new Label("Generate the grid on the previous step first."), 0, 0);
            return;
        }
        for (GridCellDto cell : result.cells()) {
            ToggleButton button = new ToggleButton(cellLabel(cell));
            button.setToggleGroup(selection);
            button.setUserData(cell);
            button.setPrefWidth(84);
            // Buttons are placed at the cell's own col/row, so the on-screen layout follows the
            // result rather than list order.
            resultGrid.add(button, cell.col(), cell.row());
        }
    }

    @Override
    public ValidationResult validate() {
        return selection.getSelectedToggle() != null
            ? ValidationResult.success()
            : ValidationResult.error("Select the cell that came out best before continuing.");
    }

    @Override
    public void loadData(WizardContext ctx) {
        cachedContext = ctx;
        rebuildGrid();
    }

    /**
     * This repeats the listener's write into the ctx passed here, which may differ from
     * cachedContext.
     */
    @Override
    public void saveData(WizardContext ctx) {
        if (selection.getSelectedToggle() != null) {
            GridCellDto cell = (GridCellDto) selection.getSelectedToggle().getUserData();
            recordWinningCell(ctx, cell);
        }
    }
}
