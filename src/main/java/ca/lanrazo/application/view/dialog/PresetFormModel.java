package ca.lanrazo.application.view.dialog;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.application.controller.library.PresetFormData;
import ca.lanrazo.application.controller.library.ToolForms;

import javax.annotation.Nullable;

/**
 * Pure assembly of a {@link PresetFormData} from raw form-field text: the dialog
 * hands over raw text, gets back a {@link PresetFormData} (or a display error), and
 * never parses numbers inline.
 *
 * <p>Laser presets carry only speed/power/passes/z-step on a single feed-rate field
 * plus a laser mode; mill presets carry the full horizontal/vertical feed, spindle,
 * and step-down set. This class only decides which fields belong in the form data
 * and whether the input is valid enough to submit at all.
 */
public final class PresetFormModel {

    /**
     * Static helpers only; never instantiated.
     */
    private PresetFormModel() {}

    /** Raw text/selection inputs exactly as the dialog's nodes hold them. */
    public record Inputs(
            @Nullable String toolId, @Nullable String name, @Nullable String material,
            boolean laser, @Nullable String laserFeed, @Nullable String laserMode,
            @Nullable String laserPower, @Nullable Integer numPasses, @Nullable String zStep,
            @Nullable String hFeedRate, @Nullable String vFeedRate, @Nullable Integer rpm,
            @Nullable String depthOfCut, @Nullable String stepover, @Nullable String direction,
            @Nullable String entryStrategy, @Nullable String finishPass,
            boolean springPass, boolean clearShoulders, @Nullable String coolant,
            @Nullable String rampAngle, @Nullable String chipload, boolean useChiploadFeed) {
    }

    /** Assembles {@link PresetFormData} from the inputs, or a display error. */
    public static FormResult<PresetFormData> build(Inputs in) {
        // A null name and an all-whitespace name are both rejected before any number is parsed.
        String name = in.name() == null ? "" : in.name().trim();
        if (name.isEmpty()) {
            return FormResult.error("Name cannot be empty");
        }
        String material = LibraryFields.blankToNull(in.material());
        // The first field that fails to parse ends the build. Only that field's message reaches
        // the user.
        try {
            // Laser presets take only the laser inputs. Any mill feed, rpm or step-down text is
            // ignored.
            if (in.laser()) {
                return buildLaser(in, name, material);
            }
            PresetFormData form = new PresetFormData(
                    in.toolId(), name, material,
                    LibraryFields.parseDouble(in.hFeedRate()), LibraryFields.parseDouble(in.vFeedRate()),
                    in.rpm(), LibraryFields.parseDouble(in.depthOfCut()),
                    LibraryFields.parseDouble(in.stepover()), in.direction(),
                    new EntryStrategyDto(in.entryStrategy(), LibraryFields.parseDouble(in.rampAngle())),
                    LibraryFields.parseDouble(in.finishPass()), in.springPass(), in.clearShoulders(),
                    in.coolant(),
                    null, null, null, null,
                    LibraryFields.parseDouble(in.chipload()), in.useChiploadFeed());
            return FormResult.ok(form);
        } catch (NumberFormatException e) {
            return FormResult.error("Invalid number format: " + e.getMessage());
        }
    }

    private static FormResult<PresetFormData> buildLaser(Inputs in, String name, String material) {
        PresetFormData form = ToolForms.laserPresetForm(in.toolId(), name, material,
                LibraryFields.parseDouble(in.laserFeed()), in.laserMode(), LibraryFields.parseInt(in.laserPower()),
                in.numPasses(), LibraryFields.parseDouble(in.zStep()));
        // The laser preset is rejected when the assembled form has no hFeedRate, and the message
        // tells the user to fill in the cutting speed.
        if (form.hFeedRate() == null) {
            return FormResult.error("Cutting speed (mm/min) is required for a laser preset.");
        }
        return FormResult.ok(form);
    }
}
