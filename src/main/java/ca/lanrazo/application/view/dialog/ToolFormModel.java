/*
 * Merges a tool editor's raw strings into ToolFormData and returns a FormResult that carries
 * either the data or an error message. The kind, origin ids, and the laser manufacturer, model and
 * divergence values come from the existing DTO via ToolForms.fromDto; all edited values are parsed
 * from the inputs. Non-laser kinds get a null laser spec, and laser kinds keep the DTO's flute
 * count.
 */
package ca.lanrazo.application.view.dialog;

import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.application.controller.library.LaserSpec;
import ca.lanrazo.application.controller.library.ToolFormData;
import ca.lanrazo.application.controller.library.ToolForms;
import ca.lanrazo.application.controller.library.ToolKind;

import javax.annotation.Nullable;

/**
 * Pure merge of editor inputs into the tool-form data model. The kind, origin ids and the laser fields the editor
 * does not carry are taken from the existing tool's DTO; the editor inputs are overlaid on that baseline.
 */
public final class ToolFormModel {

    /**
     * Only static methods; no instances.
     */
    private ToolFormModel() {}

    /** Laser-specific editor inputs. */
    public record LaserInputs(
            @Nullable String powerWatts,
            @Nullable String maxPower,
            @Nullable String wavelength,
            @Nullable String spotSizeX,
            @Nullable String spotSizeY,
            @Nullable String cuttingHeight) {}

    /** Raw editor inputs as strings/primitives; parsing happens in {@link #build}. */
    public record Inputs(
            @Nullable String name,
            @Nullable String diameter,
            @Nullable String height,
            @Nullable String shankWidth,
            @Nullable Integer flutes,
            @Nullable String vAngle,
            @Nullable String tipDiameter,
            @Nullable String taperAngle,
            @Nullable String toolNumber,
            boolean manualToolChange,
            @Nullable LaserInputs laser,
            @Nullable String overallHeight,
            @Nullable String partNumber) {}

    /** Builds the savable {@code ToolFormData} from the existing tool's DTO plus the editor inputs. */
    public static FormResult<ToolFormData> build(ToolDto tool, Inputs in) {
        // A null name counts as empty, and surrounding whitespace is trimmed, so "  " fails while
        // " End Mill " is saved as "End Mill".
        String name = in.name() == null ? "" : in.name().trim();
        if (name.isEmpty()) {
            return FormResult.error("Name cannot be empty");
        }
        // Any NumberFormatException from the parse helpers becomes an error result naming the
        // exception message instead of propagating.
        try {
            ToolFormData existing = ToolForms.fromDto(tool);
            ToolKind kind = existing.kind();
            // Laser inputs are read only for LASER tools; for any other kind the laser spec is
            // null whatever the editor sent.
            LaserSpec laser = kind == ToolKind.LASER ? readLaser(existing.laser(), in.laser()) : null;
            // The laser editor has no flutes control, so a laser keeps the stored count instead of
            // the null the editor passes.
            Integer flutes = kind == ToolKind.LASER ? existing.flutes() : in.flutes();
            var form = new ToolFormData(
                    kind,
                    name,
                    LibraryFields.parseDouble(in.diameter()),
                    LibraryFields.parseDouble(in.height()),
                    LibraryFields.parseDouble(in.shankWidth()),
                    flutes,
                    LibraryFields.parseDouble(in.vAngle()),
                    LibraryFields.parseDouble(in.tipDiameter()),
                    LibraryFields.parseDouble(in.taperAngle()),
                    LibraryFields.parseDouble(in.overallHeight()),
                    LibraryFields.blankToNull(in.partNumber()),
                    LibraryFields.parseInt(in.toolNumber()),
                    in.manualToolChange(),
                    existing.originIds(),
                    laser);
            return FormResult.ok(form);
        } catch (NumberFormatException e) {
            return FormResult.error("Invalid number format: " + e.getMessage());
        }
    }

    private static LaserSpec readLaser(LaserSpec base, @Nullable LaserInputs laser) {
        var b = base == null ? new LaserSpec(null, null, null, null, null, null, null, null, null, null) : base;
        var i = laser == null ? new LaserInputs(null, null, null, null, null, null) : laser;
        // Arguments are positional in LaserSpec order: manufacturer, model and both divergence
        // values come from the base, and maxPower, ninth, is the only one parsed as an integer.
        return new LaserSpec(
                b.manufacturer(),
                b.modelName(),
                LibraryFields.parseDouble(i.powerWatts()),
                LibraryFields.parseDouble(i.wavelength()),
                LibraryFields.parseDouble(i.spotSizeX()),
                LibraryFields.parseDouble(i.spotSizeY()),
                b.divergenceParallel(),
                b.divergencePerpendicular(),
                LibraryFields.parseInt(i.maxPower()),
                LibraryFields.parseDouble(i.cuttingHeight()));
    }
}
