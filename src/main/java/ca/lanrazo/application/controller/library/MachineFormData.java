package ca.lanrazo.application.controller.library;

/** Control-free value of the Machines editor form. */
public record MachineFormData(
    String name,
    int minRpm,
    int maxRpm,
    double maxFeedRate,
    double maxCuttingRate,
    double workAreaX,
    double workAreaY,
    double workAreaZ,
    boolean spindleControl,
    double spinUpTime,
    boolean mistCoolant,
    boolean airCoolant,
    boolean supportsToolChange,
    boolean supportsSpindle,
    boolean supportsLaser,
    String gcodeDialect,
    double xAcceleration,
    double yAcceleration,
    double zAcceleration,
    double laserScanOffsetMm) {}
