package ca.lanrazo.application.view.wizard.material;

import ca.lanrazo.api.dto.library.ToolPresetWriteDto;
import ca.lanrazo.application.view.wizard.WizardContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the list of {@link ToolPresetWriteDto}s the wizard persists at Finish,
 * from whatever the user filled in across the flow. Engrave is emitted only
 * when the engrave grid produced a winning cell; cut likewise. Rules: engrave
 * is 1 pass at Z=0; cut uses the chosen pass count, with zStep derived from
 * the material thickness.
 */
final class MaterialTuningPresets {

    private MaterialTuningPresets() {}

    static List<ToolPresetWriteDto> from(WizardContext ctx) {
        List<ToolPresetWriteDto> presets = new ArrayList<>();
        // toolId may be null here. It is passed into both presets as is.
        String toolId = ctx.getData(MaterialSetupStep.KEY_TOOL_ID, String.class);
        // "Material" is used only when the key is absent. An empty saved name is kept as empty.
        String material = ctx.getData(MaterialSetupStep.KEY_MATERIAL_NAME, String.class, "Material");

        Integer engFeed = ctx.getData(EngraveResultStep.KEY_WINNING_FEED, Integer.class);
        Integer engPower = ctx.getData(EngraveResultStep.KEY_WINNING_POWER, Integer.class);
        if (engFeed != null && engPower != null) {
            // Engrave is always one pass at Z=0, matching the text shown in the run and summary
            // steps.
            presets.add(laserPreset(material + " — Engrave", toolId, material,
                    engFeed.doubleValue(), "engrave", engPower, 1, 0.0));
        }

        Integer cutFeed = ctx.getData(CutResultStep.KEY_WINNING_FEED, Integer.class);
        Integer cutPasses = ctx.getData(CutResultStep.KEY_WINNING_PASSES, Integer.class);
        Integer cutPower = ctx.getData(CutGridConfigStep.KEY_POWER, Integer.class);
        Double thickness = ctx.getData(MaterialSetupStep.KEY_THICKNESS, Double.class);
        if (cutFeed != null && cutPasses != null && cutPower != null && thickness != null) {
            // Passes are spread evenly over the full thickness. For example, 3.0 mm with 4 passes
            // gives a zStep of 1.0, so the last pass is at Z=-3.0. With a single pass, zStep is 0
            // and the division by zero is avoided. SummaryStep repeats this formula and must stay
            // in step with it.
            double zStep = cutPasses > 1 ? thickness / (cutPasses - 1) : 0.0;
            presets.add(laserPreset(material + " — Cut", toolId, material,
                    cutFeed.doubleValue(), "cut", cutPower, cutPasses, zStep));
        }
        return presets;
    }

    private static ToolPresetWriteDto laserPreset(
            String name, String toolId, String material, double feed,
            String laserMode, int power, int passes, double zStep) {
        // Arguments are positional, with twelve nulls between feed and laserMode. Any change to
        // ToolPresetWriteDto's component order has to be mirrored here.
        return new ToolPresetWriteDto(name, toolId, material, feed,
                null, null, null, null, null, null, null, null, null, null, null, null,
                laserMode, power, passes, zStep);
    }
}
