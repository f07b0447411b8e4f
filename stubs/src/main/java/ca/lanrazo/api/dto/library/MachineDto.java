// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto.library;

import ca.lanrazo.api.dto.geometry.Vec3;

// mistCoolant/airCoolant null = off; gcodeDialect: "grbl" | "grblhal" | "linuxcnc" (null = "grbl").
public record MachineDto(String id, String name, int minRpm, int maxRpm, double maxFeedRate, double maxCuttingRate, Vec3 workArea,
        boolean spindleControl, double spinUpTime, CoolantConfigDto mistCoolant, CoolantConfigDto airCoolant,
        boolean supportsToolChange, boolean supportsSpindle, boolean supportsLaser,
        double xAcceleration, double yAcceleration, double zAcceleration, double laserScanOffsetMm, String gcodeDialect) {}
