package ca.lanrazo.application.controller.library;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The control-free, read-out value of the tool editor form: every field of a tool, with the
 * active {@link ToolKind} deciding which fields are meaningful (the rest are carried but ignored).
 * Keeping it a plain record lets it be used without touching a
 * {@link javafx.scene.control.Control}.
 */
public record ToolFormData(
    ToolKind kind,
    String name,
    Double diameter,
    Double height,
    Double shankWidth,
    Integer flutes,
    Double vAngle,
    Double tipDiameter,
    Double taperAngle,
    Double overallHeight,
    String partNumber,
    Integer toolNumber,
    boolean manualToolChange,
    @Nullable List<String> originIds,
    @Nullable LaserSpec laser) {}
