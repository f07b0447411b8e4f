package ca.lanrazo.application;

/**
 * Compile-time feature flags, so call sites simply check the flag.
 */
public final class FeatureFlags {
  /**
   * Not instantiable; the class holds constants only.
   */
  private FeatureFlags() {
  }

  /** 3D viewer/tessellation; disabled. */
  public static final boolean THREE_D_VIEW = false;
}
