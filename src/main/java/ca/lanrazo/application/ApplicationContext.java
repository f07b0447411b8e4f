package ca.lanrazo.application;

import ca.lanrazo.application.backend.CamBackend;
import ca.lanrazo.application.service.RecentFilesManager;
import ca.lanrazo.application.service.UserPreferences;
import ca.lanrazo.client.Library;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application-scoped context that holds shared state and service instances: recent files, user
 * preferences, the config directory, experimental feature flags, the CAM backend and the
 * executors used to reach it off the FX thread.
 */
public class ApplicationContext {

  /**
   * Startup failures are logged at warn, directory failures at error; neither is rethrown.
   */
  private static final Logger log = LoggerFactory.getLogger(ApplicationContext.class);

  /** Name of the config directory under the user's home. */
  private static final String CONFIG_DIR_NAME = ".lanrazo";

  // Services
  private final RecentFilesManager recentFilesManager;
  /**
   * Starts as a fresh instance, so getUserPreferences has a value before setUserPreferences is
   * ever called.
   */
  private UserPreferences userPreferences = new UserPreferences();

  // The machining backend; null when it is not started or failed to start.
  private CamBackend camBackend;

  /** One-thread executor the GUI layer uses to call the backend off the FX thread. */
  private ExecutorService libraryExecutor;
  /**
   * Created on first getProjectExecutor call and cleared by shutdownBackend; a later call creates
   * a new one.
   */
  private ExecutorService projectExecutor;

  // Configuration paths
  private Path configDir;

  /** Experimental feature flags */
  public static final String EXPERIMENTAL_SURFACE_OPS = "surface";

  public static final String EXPERIMENTAL_ENGRAVING = "engraving";
  public static final String EXPERIMENTAL_INVERTED_PATTERN = "inverted-pattern";

  /**
   * Sets the user preferences for this context.
   *
   * @param userPreferences the user preferences
   */
  public void setUserPreferences(UserPreferences userPreferences) {
    this.userPreferences = userPreferences;
  }

  /**
   * Names are stored lower-cased, so "Surface" and "surface" are one entry and lookups ignore
   * case.
   */
  private final Set<String> enabledExperimentalFeatures = new HashSet<>();

  /**
   * Creates a new ApplicationContext with default values.
   *
   * <p>Initializes the configuration directory path; state loading is done separately by
   * {@link #loadState()}.
   */
  public ApplicationContext() {
    this.recentFilesManager = new RecentFilesManager();
    log.debug("ApplicationContext created");
    // Only computes the path; nothing is created on disk until loadState runs.
    initializeConfigDirectory();
  }

  /** Initializes the configuration directory without loading files. */
  private void initializeConfigDirectory() {
    String userHome = System.getProperty("user.home");
    this.configDir = Path.of(userHome, CONFIG_DIR_NAME);
  }

  /** Ensures the configuration directory exists; failures are logged. */
  public void loadState() {
    log.info("Loading application state from {}", configDir);

    try {
      // Ensure config directory exists
      if (!Files.exists(configDir)) {
        // createDirectories also creates any missing parent directories.
        Files.createDirectories(configDir);
        log.info("Created config directory: {}", configDir);
      }
    } catch (IOException e) {
      // Logged, not thrown, so startup continues even without a config directory.
      log.error("Failed to create config directory", e);
    }
  }

  /** Saves application state; currently does nothing. */
  public void saveState() {
  }

  // ========== Experimental Feature Flag Management ==========

  /**
   * Enables an experimental feature for this session. Enabled features are not persisted.
   *
   * @param feature the feature name (e.g., "surface", "engraving", "inverted-pattern")
   */
  public void enableExperimentalFeature(String feature) {
    // A null feature throws NullPointerException here; an already enabled name is kept once.
    enabledExperimentalFeatures.add(feature.toLowerCase());
    log.info("Experimental feature enabled: {}", feature);
  }

  /**
   * Checks if an experimental feature is enabled.
   *
   * @param feature the feature name to check
   * @return true if the feature is enabled
   */
  public boolean isExperimentalFeatureEnabled(String feature) {
    return enabledExperimentalFeatures.contains(feature.toLowerCase());
  }

  /**
   * Checks if any experimental features are enabled.
   *
   * @return true if at least one experimental feature is enabled
   */
  public boolean isExperimentalEnabled() {
    return !enabledExperimentalFeatures.isEmpty();
  }

  /**
   * Returns the set of enabled experimental features.
   *
   * @return unmodifiable set of enabled feature names
   */
  public Set<String> getEnabledExperimentalFeatures() {
    // Read-only view: later enables show through it, but callers cannot add or remove names.
    return Collections.unmodifiableSet(enabledExperimentalFeatures);
  }

  // ========== Accessors ==========

  public RecentFilesManager getRecentFilesManager() {
    return recentFilesManager;
  }

  public UserPreferences getUserPreferences() {
    return userPreferences;
  }

  public Path getConfigDir() {
    return configDir;
  }

  // ========== CAM backend lifecycle ==========

  /**
   * Opens the CAM backend on the default library path, checks its health, and creates the
   * single-threaded executor for library calls off the FX thread. Idempotent.
   *
   * <p>Never throws: backend startup failure is logged and leaves the backend absent so the GUI
   * can still start.
   */
  public void startBackend() {
    startBackend(CamBackend.defaultLibraryPath());
  }

  public void startBackend(Path libraryDb) {
    // Early return makes repeat calls no-ops, so a second backend or executor is never opened over
    // the first.
    if (camBackend != null) {
      return;
    }
    try {
      CamBackend backend = CamBackend.open(libraryDb);
      try {
        backend.client().health(); // fail fast if the server isn't actually up
      } catch (RuntimeException healthFailure) {
        // Close the just-opened backend before rethrowing, so a failed health check does not leave
        // it running; the outer catch then logs the failure.
        backend.close();
        throw healthFailure;
      }
      // Fields are assigned only after the health check passes, so a failed start leaves both
      // camBackend and libraryExecutor unset.
      camBackend = backend;
      // One thread means library calls run one at a time, in submission order.
      libraryExecutor =
          Executors.newSingleThreadExecutor(
              Thread.ofVirtual().name("lanrazo-library").factory());
      log.info("CamBackend started ({} mode)", backend.isEmbedded() ? "embedded" : "external");
    } catch (RuntimeException e) {
      log.warn("CamBackend failed to start; continuing without a backend", e);
      camBackend = null;
    }
  }

  /** The CAM backend, or {@code null} if startup failed or hasn't run yet. */
  public CamBackend getCamBackend() {
    return camBackend;
  }

  /** The backend {@link Library} client, or {@code null} if absent. */
  public Library getLibrary() {
    return camBackend == null ? null : camBackend.library();
  }

  /** Executor that runs library API calls off the FX thread; {@code null} without a backend. */
  public Executor getLibraryExecutor() {
    return libraryExecutor;
  }

  /** Lazily created single-threaded executor for project mutations. */
  public Executor getProjectExecutor() {
    if (projectExecutor == null) {
      projectExecutor =
          Executors.newSingleThreadExecutor(
              Thread.ofVirtual().name("lanrazo-project-mutations").factory());
    }
    return projectExecutor;
  }

  /** Stops the executors and the backend. Idempotent; safe on shutdown. */
  public void shutdownBackend() {
    if (libraryExecutor != null) {
      // Executors stop before the backend closes, so queued calls are dropped rather than run
      // against it. shutdownNow interrupts but does not wait for a running call.
      libraryExecutor.shutdownNow();
      libraryExecutor = null;
    }
    if (projectExecutor != null) {
      projectExecutor.shutdownNow();
      projectExecutor = null;
    }
    if (camBackend != null) {
      camBackend.close();
      // Clearing the field lets startBackend open a new backend later.
      camBackend = null;
    }
  }
}
