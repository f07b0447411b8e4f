/*
 * Converts between the tool-library form records and the transport DTOs, and supplies starting
 * values for new tools and presets. Writing a tool packs its kind-specific fields into one
 * geometry DTO, chosen by the tool kind. Reading a tool unpacks that geometry back into flat form
 * fields, and a null geometry leaves those fields null. Preset conversion copies each field one to
 * one, because the form and the DTOs hold the same values in different positional orders. Every
 * method is static and keeps no state.
 */
package ca.lanrazo.application.controller.library;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolGeometryDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.library.ToolPresetWriteDto;
import ca.lanrazo.api.dto.library.ToolWriteDto;

/**
 * Pure mapping between the {@link ToolFormData}/{@link PresetFormData} form models and
 * the transport DTOs, plus kind-specific defaults.
 */
public final class ToolForms {

    private ToolForms() {
    }

    /** Converts a creation/edit form to the {@link ToolWriteDto} sent to the service layer. */
    public static ToolWriteDto toWriteDto(ToolFormData f) {
        // Each branch fills only its own slots of the geometry constructor and leaves the rest
        // null. A VBIT with angle 60.0 and tip 0.1 sends those two values plus twelve nulls. A
        // BALL_ENDMILL with diameter 6.0 stores radius 3.0, and one with no diameter gets no
        // geometry at all.
        ToolGeometryDto geometry = switch (f.kind()) {
            case VBIT -> new ToolGeometryDto(f.vAngle(), f.tipDiameter(), null, null, null, null, null,
                    null, null, null, null, null, null, null);
            case TAPERED_BALL -> new ToolGeometryDto(null, f.tipDiameter(), null, f.taperAngle(), null, null,
                    null, null, null, null, null, null, null, null);
            // A ball endmill's diameter fully determines its profile, so persist the ball radius.
            case BALL_ENDMILL -> f.diameter() == null ? null
                    : new ToolGeometryDto(null, null, f.diameter() / 2.0, null, null, null, null, null,
                    null, null, null, null, null, null);
            // A laser tool always gets a geometry object, even when the form has no laser spec.
            case LASER -> laserGeometry(f.laser());
            default -> null; // the other endmill kinds carry no kind-specific geometry
        };
        return new ToolWriteDto(f.name(), f.kind().discriminator(), f.diameter(), f.height(), f.shankWidth(),
                f.flutes(), f.overallHeight(), f.partNumber(), f.toolNumber(), f.manualToolChange(),
                geometry, f.originIds());
    }

    private static ToolGeometryDto laserGeometry(LaserSpec l) {
        // A null spec becomes an all-null one, so the laser fields go out as nulls instead of
        // failing on the accessors.
        LaserSpec s = l == null ? new LaserSpec(null, null, null, null, null, null, null, null, null, null) : l;
        return new ToolGeometryDto(null, null, null, null, s.manufacturer(), s.modelName(), s.powerWatts(),
                s.wavelength(), s.spotSizeX(), s.spotSizeY(), s.divergenceParallel(), s.divergencePerpendicular(),
                s.maxPower(), s.cuttingHeight());
    }

    /** Builds the edit form from a persisted tool's DTO (absent geometry pieces become {@code null}). */
    public static ToolFormData fromDto(ToolDto t) {
        ToolGeometryDto g = t.geometry();
        // Matching ignores case, and an unknown or null kind resolves to FLAT_ENDMILL, so the form
        // always has a kind.
        ToolKind kind = ToolKind.fromDiscriminator(t.kind());
        // Laser fields are read only for LASER tools that have a geometry. For every other kind
        // the form's laser spec stays null.
        LaserSpec laser = kind == ToolKind.LASER && g != null ? new LaserSpec(g.manufacturer(),
                g.modelName(), g.powerWatts(), g.wavelength(), g.spotSizeX(), g.spotSizeY(),
                g.divergenceParallel(), g.divergencePerpendicular(), g.maxPower(), g.cuttingHeight()) : null;
        // The geometry's angle fills the form's vAngle slot. The stored ball radius is not read
        // back, because toWriteDto derives it again from the diameter.
        return new ToolFormData(kind, t.name(), t.diameter(), t.height(), t.shankWidth(), t.flutes(),
                g == null ? null : g.angle(), g == null ? null : g.tipDiameter(),
                g == null ? null : g.taperAngle(), t.overallHeight(), t.partNumber(), t.toolNumber(),
                t.manualToolChange(), t.originIds(), laser);
    }

    /** Sensible per-kind defaults for a brand-new tool, so the dialog opens populated. */
    public static ToolFormData defaultFor(ToolKind kind) {
        // The switch has no default and names every ToolKind constant, so adding a kind will not
        // compile until it gets a branch here.
        return switch (kind) {
            case FLAT_ENDMILL -> new ToolFormData(kind, "New Flat Endmill", 6.0, 25.0, 6.0, 2, null,
                    null, null, null, null, null, false, null, null);
            case VBIT -> new ToolFormData(kind, "New V-Bit", 6.0, 20.0, 6.0, 2, 60.0, 0.1, null,
                    null, null, null, false, null, null);
            case BALL_ENDMILL -> new ToolFormData(kind, "New Ball Endmill", 6.0, 25.0, 6.0, 2, null,
                    null, null, null, null, null, false, null, null);
            case TAPERED_BALL -> new ToolFormData(kind, "New Tapered Ball", 3.0, 20.0, 6.0, 2, null,
                    1.0, 15.0, null, null, null, false, null, null);
            case BURR -> new ToolFormData(kind, "New Burr", 2.0, 8.0, 6.0, 1, null, null, null, null,
                    null, null, false, null, null);
            // The laser default keeps its power and spot values in the LaserSpec and sets height,
            // shank width and flutes to zero.
            case LASER -> new ToolFormData(kind, "New Laser", 0.1, 0.0, 0.0, 0, null, null, null, null,
                    null, null, false, null, new LaserSpec(null, null, 5.0, 450.0, 0.1, 0.1, null,
                    null, 1000, 0.0));
        };
    }

    /** Builds a laser preset form; all spindle-only fields stay {@code null}. */
    public static PresetFormData laserPresetForm(String toolId, String name, String material,
                                                 Double feed, String mode, Integer power, Integer passes, Double zStep) {
        // The arguments follow PresetFormData's positional order. The ten spindle slots between
        // feed and mode stay null, and so do chipload and useChiploadFeed at the end.
        return new PresetFormData(toolId, name, material, feed, null, null, null, null, null, null, null,
                null, null, null, mode, power, passes, zStep, null, null);
    }

    /** Converts a preset form to the transport write DTO. */
    public static ToolPresetWriteDto toPresetWriteDto(PresetFormData f) {
        // The write DTO orders its parameters differently from the form: name comes before toolId,
        // and chipload comes ahead of entryStrategy. Each argument is therefore matched by its
        // accessor, not by its position.
        return new ToolPresetWriteDto(f.name(), f.toolId(), f.material(), f.hFeedRate(), f.vFeedRate(),
                f.rpm(), f.depthOfCut(), f.stepover(), f.chipload(), f.useChiploadFeed(), f.entryStrategy(),
                f.direction(), f.finishPass(), f.springPass(), f.clearShoulders(), f.coolant(),
                f.laserMode(), f.power(), f.numPasses(), f.zStep());
    }

    /** Builds the edit form from a persisted preset's DTO. */
    public static PresetFormData presetFormFromDto(ToolPresetDto p) {
        // Direction comes before entryStrategy and chipload comes last, following the form
        // record's order rather than the DTO's.
        return new PresetFormData(p.toolId(), p.name(), p.material(), p.hFeedRate(), p.vFeedRate(),
                p.rpm(), p.depthOfCut(), p.stepover(), p.direction(), p.entryStrategy(),
                p.finishPass(), p.springPass(), p.clearShoulders(), p.coolant(),
                p.laserMode(), p.power(), p.numPasses(), p.zStep(),
                p.chipload(), p.useChiploadFeed());
    }

    /** Sensible per-kind defaults for a brand-new preset. */
    public static PresetFormData defaultPreset(ToolKind kind, String toolId) {
        // Laser presets leave every spindle field null, including useChiploadFeed, which the
        // spindle default below sets to false.
        if (kind == ToolKind.LASER) {
            return laserPresetForm(toolId, "New Preset", null, 1000.0, "cut", 500, 1, 0.0);
        }
        // The spindle default uses climb direction, plunge entry and coolant "off". finishPass
        // stays null, while springPass and clearShoulders are false.
        return new PresetFormData(toolId, "New Preset", null, 1000.0, 500.0, 18000, 1.0, 0.5,
                "climb", new EntryStrategyDto("plunge", null), null, false, false, "off", null,
                null, null, null, null, false);
    }
}
