package ca.lanrazo.application.controller.library;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.CoolantConfigDto;
import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.MachineWriteDto;

/** Shared conversions between the machine form draft, the catalog DTOs and the write DTO. */
public final class MachineForms {

  /**
   * Both coolant codes share M9 as their off code.
   */
  private static final CoolantConfigDto MIST = new CoolantConfigDto("M7", "M9");
  private static final CoolantConfigDto AIR = new CoolantConfigDto("M8", "M9");

  private MachineForms() {}

  /** The {@link MachineWriteDto} for {@code f}; mist/air become their canonical M codes. */
  public static MachineWriteDto toWriteDto(MachineFormData f) {
    return new MachineWriteDto(
        f.name(),
        f.minRpm(),
        f.maxRpm(),
        f.maxFeedRate(),
        f.maxCuttingRate(),
        new Vec3(f.workAreaX(), f.workAreaY(), f.workAreaZ()),
        f.spindleControl(),
        f.spinUpTime(),
        f.mistCoolant() ? MIST : null,
        f.airCoolant() ? AIR : null,
        f.supportsToolChange(),
        f.supportsSpindle(),
        f.supportsLaser(),
        f.xAcceleration(),
        f.yAcceleration(),
        f.zAcceleration(),
        f.laserScanOffsetMm(),
        f.gcodeDialect());
  }

  /** The form draft for machine {@code m}. */
  public static MachineFormData fromDto(MachineDto m) {
    // The machine's work area must be non-null, because its coordinates are read directly.
    Vec3 work = m.workArea();
    return new MachineFormData(
        m.name(),
        m.minRpm(),
        m.maxRpm(),
        m.maxFeedRate(),
        m.maxCuttingRate(),
        work.x(),
        work.y(),
        work.z(),
        m.spindleControl(),
        m.spinUpTime(),
        m.mistCoolant() != null,
        m.airCoolant() != null,
        m.supportsToolChange(),
        m.supportsSpindle(),
        m.supportsLaser(),
        m.gcodeDialect() == null ? "grbl" : m.gcodeDialect(),
        m.xAcceleration(),
        m.yAcceleration(),
        m.zAcceleration(),
        m.laserScanOffsetMm());
  }

  /** A default machine form draft for a new machine named {@code name}. */
  public static MachineFormData defaultMachine(String name) {
    // Defaults: 10000–30000 rpm, feed 5000, cutting rate 3000, a 300×300×100 work area, spindle
    // control on, 2.0 spin-up, mist and air on, no tool change, spindle yes, laser no, "grbl", and
    // all accelerations and the laser scan offset at 0.
    return new MachineFormData(
        name, 10000, 30000, 5000.0, 3000.0, 300.0, 300.0, 100.0, true, 2.0, true, true, false, true,
        false, "grbl", 0.0, 0.0, 0.0, 0.0);
  }
}
