/*
 * Turns wizard context values into MaterialTuningGridRequest bodies for the two grid phases.
 * Engrave sends a feed range and a power range with no thickness. Cut sends the thickness, a feed
 * range, a single power value and a passes range, with nulls in the power-range slots. Arguments
 * are positional, so the order of the reads must match the request's components.
 */
package ca.lanrazo.application.view.wizard.material;

import ca.lanrazo.api.dto.library.MaterialTuningGridRequest;
import ca.lanrazo.application.view.wizard.WizardContext;

/**
 * Builds the tuning-grid request bodies from wizard state. Engrave sweeps
 * (feed, power); cut sweeps (feed, passes) at a single fixed power.
 */
final class MaterialTuningRequests {

    /**
     * Only static factories; never instantiated.
     */
    private MaterialTuningRequests() {}

    /**
     * No read has a default, so any key that has not been saved yet arrives as null. The step that
     * owns each key must therefore have run saveData before this is called.
     */
    static MaterialTuningGridRequest engrave(WizardContext ctx, String machineProfileId) {
        return new MaterialTuningGridRequest(
                "engrave", machineProfileId,
                ctx.getData(MaterialSetupStep.KEY_TOOL_ID, String.class),
                ctx.getData(MaterialSetupStep.KEY_MATERIAL_NAME, String.class),
                null,
                ctx.getData(EngraveGridConfigStep.KEY_ROWS, Integer.class),
                ctx.getData(EngraveGridConfigStep.KEY_COLS, Integer.class),
                ctx.getData(EngraveGridConfigStep.KEY_FEED_MIN, Double.class),
                ctx.getData(EngraveGridConfigStep.KEY_FEED_MAX, Double.class),
                ctx.getData(EngraveGridConfigStep.KEY_POWER_MIN, Integer.class),
                ctx.getData(EngraveGridConfigStep.KEY_POWER_MAX, Integer.class),
                null, null, null, null, null, null);
    }

    /**
     * Swapped arguments of the same type, such as the feed or passes min and max, would still
     * compile, so the order must be kept exactly.
     */
    static MaterialTuningGridRequest cut(WizardContext ctx, String machineProfileId) {
        return new MaterialTuningGridRequest(
                "cut", machineProfileId,
                ctx.getData(MaterialSetupStep.KEY_TOOL_ID, String.class),
                ctx.getData(MaterialSetupStep.KEY_MATERIAL_NAME, String.class),
                ctx.getData(MaterialSetupStep.KEY_THICKNESS, Double.class),
                ctx.getData(CutGridConfigStep.KEY_ROWS, Integer.class),
                ctx.getData(CutGridConfigStep.KEY_COLS, Integer.class),
                ctx.getData(CutGridConfigStep.KEY_FEED_MIN, Double.class),
                ctx.getData(CutGridConfigStep.KEY_FEED_MAX, Double.class),
                null, null, ctx.getData(CutGridConfigStep.KEY_POWER, Integer.class),
                ctx.getData(CutGridConfigStep.KEY_PASSES_MIN, Integer.class),
                ctx.getData(CutGridConfigStep.KEY_PASSES_MAX, Integer.class),
                null, null, null);
    }
}
