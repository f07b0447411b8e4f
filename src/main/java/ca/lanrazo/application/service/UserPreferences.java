/*
 * Holds the application's user settings in memory, filled once at construction from a Preferences
 * node through UserPreferencesStore, and serves every getter from those cached fields. Most
 * setters change a field only when the new value differs, then rewrite the whole view, machine,
 * theme, toolpath, auto-save, stock and update-check group, flush it, and run the single change
 * callback. Window layout, supporter code, nag time, update-check flag and last file directory
 * each have their own write-and-flush path that skips the callback. The store turns flush failures
 * into a warning, so no method here sees a storage error.
 */
package ca.lanrazo.application.service;

import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User preferences storage service using Java Preferences API.
 * Persists user settings like grid preferences, machine selection, etc.
 *
 * Mutations through the setters save the preferences and notify a listener via callback.
 *
 * Storage operations are delegated to {@link UserPreferencesStore}; this class
 * retains the public API, defaults, and the load/save orchestration.
 */
public class UserPreferences {

    private static final Logger log = LoggerFactory.getLogger(UserPreferences.class);

    /**
     * A relative path, so Preferences.node resolves it below the per-user root; only the
     * no-argument constructor uses it.
     */
    private static final String PREF_NODE = "ca/lanrazo/preferences";

    // Keys for preferences
    private static final String KEY_GRID_VISIBLE = "gridVisible";
    /**
     * These strings are the names stored in the node; renaming one leaves the old stored value
     * unread, and load then falls back to the default.
     */
    private static final String KEY_GRID_SPACING = "gridSpacing";
    private static final String KEY_RULERS_VISIBLE = "rulersVisible";
    private static final String KEY_SNAP_TO_GRID = "snapToGrid";
    private static final String KEY_DEFAULT_MACHINE = "defaultMachine";
    private static final String KEY_DARK_THEME = "darkTheme";
    private static final String KEY_SHOW_RAPIDS = "showRapids";
    private static final String KEY_SHOW_TOOLPATHS = "showToolpaths";
    private static final String KEY_AUTO_ZOOM_ON_IMPORT = "autoZoomOnImport";

    // Window layout keys
    private static final String KEY_WINDOW_X = "windowX";
    private static final String KEY_WINDOW_Y = "windowY";
    private static final String KEY_WINDOW_WIDTH = "windowWidth";
    private static final String KEY_WINDOW_HEIGHT = "windowHeight";
    private static final String KEY_WINDOW_MAXIMIZED = "windowMaximized";
    private static final String KEY_MAIN_DIVIDER = "mainDivider";
    private static final String KEY_RIGHT_DIVIDER = "rightDivider";

    // Last used paths
    private static final String KEY_LAST_FILE_DIRECTORY = "lastFileDirectory";

    // Auto-save preferences
    private static final String KEY_AUTO_SAVE_ENABLED = "autoSaveEnabled";
    private static final String KEY_AUTO_SAVE_INTERVAL_MINUTES = "autoSaveIntervalMinutes";

    // Default stock preferences
    private static final String KEY_DEFAULT_STOCK_X = "defaultStockX";
    private static final String KEY_DEFAULT_STOCK_Y = "defaultStockY";
    private static final String KEY_DEFAULT_STOCK_Z = "defaultStockZ";
    private static final String KEY_DEFAULT_MATERIAL = "defaultMaterial";

    // Default values
    private static final boolean DEFAULT_GRID_VISIBLE = true;
    /**
     * Used both when the key is absent at load and by resetToDefaults, so the two paths agree.
     */
    private static final double DEFAULT_GRID_SPACING = 10.0;
    private static final boolean DEFAULT_RULERS_VISIBLE = true;
    private static final boolean DEFAULT_SNAP_TO_GRID = false;
    /**
     * An empty string rather than null keeps defaultMachine non-null after load, which the equals
     * call in setDefaultMachine relies on.
     */
    private static final String DEFAULT_MACHINE = "";
    private static final boolean DEFAULT_DARK_THEME = true;
    private static final boolean DEFAULT_SHOW_RAPIDS = true;
    private static final boolean DEFAULT_SHOW_TOOLPATHS = true;
    private static final boolean DEFAULT_AUTO_ZOOM_ON_IMPORT = true;

    /** Sentinel for a stock dimension that has not been configured. */
    private static final double DEFAULT_STOCK_NOT_SET = -1.0;
    /** Sentinel for an unconfigured default material. */
    private static final String DEFAULT_MATERIAL_NOT_SET = "";

    private static final boolean DEFAULT_AUTO_SAVE_ENABLED = true;
    /**
     * setAutoSaveIntervalMinutes rejects zero and negatives, but load applies no such check to a
     * stored value.
     */
    private static final int DEFAULT_AUTO_SAVE_INTERVAL_MINUTES = 3;

    // Update/nag preferences
    private static final String KEY_SUPPORTER_CODE = "supporterCode";
    private static final String KEY_LAST_NAG_TIME = "lastNagTime";
    private static final String KEY_UPDATE_CHECK_ENABLED = "updateCheckEnabled";
    private static final boolean DEFAULT_UPDATE_CHECK_ENABLED = true;

    // Window layout default values
    private static final double DEFAULT_WINDOW_X = -1;  // -1 means position not set
    /**
     * The -1 sentinel is negative, so hasWindowPosition reports false until saveWindowState stores
     * non-negative coordinates.
     */
    private static final double DEFAULT_WINDOW_Y = -1;  // -1 means position not set
    private static final double DEFAULT_WINDOW_WIDTH = 1280;
    private static final double DEFAULT_WINDOW_HEIGHT = 800;
    private static final boolean DEFAULT_WINDOW_MAXIMIZED = false;
    /**
     * Divider values are stored and returned as given; nothing in this class range-checks them.
     */
    private static final double DEFAULT_MAIN_DIVIDER = 0.7;
    private static final double DEFAULT_RIGHT_DIVIDER = 0.35;

    /**
     * All reads and writes go through this store; this class keeps the key names, defaults and the
     * order of load and save.
     */
    private final UserPreferencesStore store;

    // Cached values
    private boolean gridVisible;
    /**
     * The cached fields are the values getters return; only load, the setters, clearDefaultStock,
     * resetToDefaults and saveWindowState change them.
     */
    private double gridSpacing;
    private boolean rulersVisible;
    private boolean snapToGrid;
    private String defaultMachine;
    private boolean darkTheme;
    private boolean showRapids;
    private boolean showToolpaths;
    private boolean autoZoomOnImport;
    private double defaultStockX;
    private double defaultStockY;
    private double defaultStockZ;
    private String defaultMaterial;
    private boolean autoSaveEnabled;
    private int autoSaveIntervalMinutes;

    // Nag/update cached values
    private String supporterCode;
    /**
     * Zero, the value when no nag time has ever been stored.
     */
    private long lastNagTime;
    private boolean updateCheckEnabled;

    // Window layout cached values
    private double windowX;
    private double windowY;
    private double windowWidth;
    private double windowHeight;
    private boolean windowMaximized;
    private double mainDivider;
    private double rightDivider;

    // Last used paths
    private String lastFileDirectory;

    // Change listener
    private Runnable onChanged;

    public UserPreferences() {
        // Binds to the per-user preferences tree, so each OS user gets separate settings.
        this(Preferences.userRoot().node(PREF_NODE));
    }

    public UserPreferences(Preferences prefs) {
        // Any node can be passed in, which lets a caller point this instance somewhere other than
        // the default path.
        this.store = new UserPreferencesStore(prefs);
        // Loading here means every getter already returns stored or default values right after
        // construction.
        load();
    }

    /**
     * Set callback for when preferences change.
     */
    public void setOnChanged(Runnable callback) {
        // Only one callback is held; a new call replaces the old one, and null stops
        // notifications.
        this.onChanged = callback;
    }

    /**
     * Load preferences from storage.
     */
    private void load() {
        // View preferences
        gridVisible = store.getBoolean(KEY_GRID_VISIBLE, DEFAULT_GRID_VISIBLE);
        // Through the Preferences API a missing or unparsable value yields the given default, so a
        // corrupted entry reads back as 10.0 instead of failing.
        gridSpacing = store.getDouble(KEY_GRID_SPACING, DEFAULT_GRID_SPACING);
        rulersVisible = store.getBoolean(KEY_RULERS_VISIBLE, DEFAULT_RULERS_VISIBLE);
        snapToGrid = store.getBoolean(KEY_SNAP_TO_GRID, DEFAULT_SNAP_TO_GRID);

        // Machine preferences
        defaultMachine = store.getString(KEY_DEFAULT_MACHINE, DEFAULT_MACHINE);

        // Theme preferences
        darkTheme = store.getBoolean(KEY_DARK_THEME, DEFAULT_DARK_THEME);

        // Toolpath view preferences
        showRapids = store.getBoolean(KEY_SHOW_RAPIDS, DEFAULT_SHOW_RAPIDS);
        showToolpaths = store.getBoolean(KEY_SHOW_TOOLPATHS, DEFAULT_SHOW_TOOLPATHS);
        autoZoomOnImport = store.getBoolean(KEY_AUTO_ZOOM_ON_IMPORT, DEFAULT_AUTO_ZOOM_ON_IMPORT);

        // Default stock
        defaultStockX = store.getDouble(KEY_DEFAULT_STOCK_X, DEFAULT_STOCK_NOT_SET);
        // Each missing stock dimension loads as -1, which hasDefaultStock treats as not
        // configured.
        defaultStockY = store.getDouble(KEY_DEFAULT_STOCK_Y, DEFAULT_STOCK_NOT_SET);
        defaultStockZ = store.getDouble(KEY_DEFAULT_STOCK_Z, DEFAULT_STOCK_NOT_SET);
        defaultMaterial = store.getString(KEY_DEFAULT_MATERIAL, DEFAULT_MATERIAL_NOT_SET);

        // Auto-save
        autoSaveEnabled = store.getBoolean(KEY_AUTO_SAVE_ENABLED, DEFAULT_AUTO_SAVE_ENABLED);
        // A stored interval of 0 or less loads as is, because only the setter guards the range.
        autoSaveIntervalMinutes =
                store.getInt(KEY_AUTO_SAVE_INTERVAL_MINUTES, DEFAULT_AUTO_SAVE_INTERVAL_MINUTES);

        // Update/nag
        supporterCode = store.getString(KEY_SUPPORTER_CODE, "");
        // Supporter code, nag time and last directory are read here but never written by save;
        // their own setters persist them.
        lastNagTime = store.getLong(KEY_LAST_NAG_TIME, 0);
        updateCheckEnabled = store.getBoolean(KEY_UPDATE_CHECK_ENABLED, DEFAULT_UPDATE_CHECK_ENABLED);

        // Window layout
        windowX = store.getDouble(KEY_WINDOW_X, DEFAULT_WINDOW_X);
        // Window values have no change-tracking setter; saveWindowState is the only way they are
        // rewritten.
        windowY = store.getDouble(KEY_WINDOW_Y, DEFAULT_WINDOW_Y);
        windowWidth = store.getDouble(KEY_WINDOW_WIDTH, DEFAULT_WINDOW_WIDTH);
        windowHeight = store.getDouble(KEY_WINDOW_HEIGHT, DEFAULT_WINDOW_HEIGHT);
        windowMaximized = store.getBoolean(KEY_WINDOW_MAXIMIZED, DEFAULT_WINDOW_MAXIMIZED);
        mainDivider = store.getDouble(KEY_MAIN_DIVIDER, DEFAULT_MAIN_DIVIDER);
        rightDivider = store.getDouble(KEY_RIGHT_DIVIDER, DEFAULT_RIGHT_DIVIDER);

        // Last used paths
        lastFileDirectory = store.getString(KEY_LAST_FILE_DIRECTORY, "");

        // Only the four view settings are logged; the rest load silently.
        log.debug("Loaded preferences: gridVisible={}, gridSpacing={}, rulersVisible={}, snapToGrid={}",
                  gridVisible, gridSpacing, rulersVisible, snapToGrid);
    }

    /**
     * Save all preferences to storage.
     */
    private void save() {
        // View preferences
        store.putBoolean(KEY_GRID_VISIBLE, gridVisible);
        // save writes this group only; window layout, supporter code, nag time and last file
        // directory are left out, so they persist only through their own methods.
        store.putDouble(KEY_GRID_SPACING, gridSpacing);
        store.putBoolean(KEY_RULERS_VISIBLE, rulersVisible);
        store.putBoolean(KEY_SNAP_TO_GRID, snapToGrid);

        // Machine preferences
        store.put(KEY_DEFAULT_MACHINE, defaultMachine);

        // Theme preferences
        store.putBoolean(KEY_DARK_THEME, darkTheme);

        // Toolpath view preferences
        store.putBoolean(KEY_SHOW_RAPIDS, showRapids);
        store.putBoolean(KEY_SHOW_TOOLPATHS, showToolpaths);
        store.putBoolean(KEY_AUTO_ZOOM_ON_IMPORT, autoZoomOnImport);

        // Auto-save
        store.putBoolean(KEY_AUTO_SAVE_ENABLED, autoSaveEnabled);
        store.putInt(KEY_AUTO_SAVE_INTERVAL_MINUTES, autoSaveIntervalMinutes);

        // Default stock
        store.putDouble(KEY_DEFAULT_STOCK_X, defaultStockX);
        store.putDouble(KEY_DEFAULT_STOCK_Y, defaultStockY);
        store.putDouble(KEY_DEFAULT_STOCK_Z, defaultStockZ);
        store.put(KEY_DEFAULT_MATERIAL, defaultMaterial);

        // Update check
        store.putBoolean(KEY_UPDATE_CHECK_ENABLED, updateCheckEnabled);

        // One flush commits every put above; a BackingStoreException is only logged by the store,
        // so a failed save still leaves the cache updated.
        store.flush("preferences");

        log.debug("Saved preferences");
    }

    /**
     * Save preferences and notify listeners.
     */
    private void notifyChanged() {
        // Saving before the callback means a listener that reads the node sees the new values; the
        // callback runs even when the flush failed.
        save();
        if (onChanged != null) {
            onChanged.run();
        }
    }

    // ========== View Settings ==========

    public void setGridVisible(boolean visible) {
        // The inequality check means an unchanged value causes no write and no callback; the other
        // boolean setters follow the same pattern.
        if (this.gridVisible != visible) {
            this.gridVisible = visible;
            notifyChanged();
        }
    }

    public void setGridSpacing(double spacing) {
        // Zero, negative and NaN spacing fail spacing > 0 and are silently ignored;
        // setGridSpacing(-5) leaves 10.0 in place with no notification.
        if (spacing > 0 && this.gridSpacing != spacing) {
            this.gridSpacing = spacing;
            notifyChanged();
        }
    }

    public void setRulersVisible(boolean visible) {
        if (this.rulersVisible != visible) {
            this.rulersVisible = visible;
            notifyChanged();
        }
    }

    public void setSnapToGrid(boolean snap) {
        if (this.snapToGrid != snap) {
            this.snapToGrid = snap;
            notifyChanged();
        }
    }

    // ========== Machine Settings ==========

    public void setDefaultMachine(String machineId) {
        // Null is stored as "", so setDefaultMachine(null) while the value is already "" changes
        // nothing and does not notify.
        String newValue = machineId != null ? machineId : "";
        if (!this.defaultMachine.equals(newValue)) {
            this.defaultMachine = newValue;
            notifyChanged();
        }
    }

    // ========== Theme Settings ==========

    public void setDarkTheme(boolean dark) {
        if (this.darkTheme != dark) {
            this.darkTheme = dark;
            notifyChanged();
        }
    }

    // ========== Toolpath View Settings ==========

    public void setShowRapids(boolean show) {
        if (this.showRapids != show) {
            this.showRapids = show;
            notifyChanged();
        }
    }

    public void setShowToolpaths(boolean show) {
        if (this.showToolpaths != show) {
            this.showToolpaths = show;
            notifyChanged();
        }
    }

    public void setAutoZoomOnImport(boolean autoZoom) {
        if (this.autoZoomOnImport != autoZoom) {
            this.autoZoomOnImport = autoZoom;
            notifyChanged();
        }
    }

    // ========== Default Stock Settings ==========

    public void setDefaultStockX(double x) {
        // Any value is accepted, including zero or negatives, which make hasDefaultStock false;
        // NaN never equals itself, so repeated NaN calls save and notify every time.
        if (this.defaultStockX != x) {
            this.defaultStockX = x;
            notifyChanged();
        }
    }

    public void setDefaultStockY(double y) {
        if (this.defaultStockY != y) {
            this.defaultStockY = y;
            notifyChanged();
        }
    }

    public void setDefaultStockZ(double z) {
        if (this.defaultStockZ != z) {
            this.defaultStockZ = z;
            notifyChanged();
        }
    }

    public void setDefaultMaterial(String material) {
        // Null is normalised to "", which hasDefaultMaterial reads as not set.
        String newValue = material != null ? material : "";
        if (!this.defaultMaterial.equals(newValue)) {
            this.defaultMaterial = newValue;
            notifyChanged();
        }
    }

    /**
     * Check if default stock has been set.
     */
    public boolean hasDefaultStock() {
        // True only when all three are strictly positive: (100, 50, 20) is true, (100, 50, -1) is
        // false.
        return UserPreferencesStore.hasStock(defaultStockX, defaultStockY, defaultStockZ);
    }

    /**
     * Check if a default material has been set.
     */
    public boolean hasDefaultMaterial() {
        // Material is checked on its own, so a material can be set while the stock dimensions are
        // not, and the reverse.
        return !defaultMaterial.isEmpty();
    }

    /**
     * Clear default stock settings.
     */
    public void clearDefaultStock() {
        // No change check here, so clearing an already cleared stock still saves and runs the
        // callback.
        this.defaultStockX = DEFAULT_STOCK_NOT_SET;
        this.defaultStockY = DEFAULT_STOCK_NOT_SET;
        this.defaultStockZ = DEFAULT_STOCK_NOT_SET;
        this.defaultMaterial = DEFAULT_MATERIAL_NOT_SET;
        notifyChanged();
    }

    /**
     * Reset all preferences to defaults.
     * Note: Does NOT reset supporterCode, lastNagTime, or lastFileDirectory.
     */
    public void resetToDefaults() {
        // Window layout is also left untouched, since save does not write it and these assignments
        // skip it.
        this.gridVisible = DEFAULT_GRID_VISIBLE;
        this.gridSpacing = DEFAULT_GRID_SPACING;
        this.rulersVisible = DEFAULT_RULERS_VISIBLE;
        this.snapToGrid = DEFAULT_SNAP_TO_GRID;
        this.defaultMachine = DEFAULT_MACHINE;
        this.darkTheme = DEFAULT_DARK_THEME;
        this.showRapids = DEFAULT_SHOW_RAPIDS;
        this.showToolpaths = DEFAULT_SHOW_TOOLPATHS;
        this.autoZoomOnImport = DEFAULT_AUTO_ZOOM_ON_IMPORT;
        this.defaultStockX = DEFAULT_STOCK_NOT_SET;
        this.defaultStockY = DEFAULT_STOCK_NOT_SET;
        this.defaultStockZ = DEFAULT_STOCK_NOT_SET;
        this.defaultMaterial = DEFAULT_MATERIAL_NOT_SET;
        this.autoSaveEnabled = DEFAULT_AUTO_SAVE_ENABLED;
        this.autoSaveIntervalMinutes = DEFAULT_AUTO_SAVE_INTERVAL_MINUTES;
        this.updateCheckEnabled = DEFAULT_UPDATE_CHECK_ENABLED;
        // Always saves and notifies, even when every value was already at its default.
        notifyChanged();
    }

    // ========== Window Layout Settings ==========

    /**
     * Save window layout state.
     */
    public void saveWindowState(double x, double y, double width, double height,
                                 boolean maximized, double mainDiv, double rightDiv) {
        // No change check and no callback: each call overwrites all seven fields and rewrites
        // their keys.
        this.windowX = x;
        this.windowY = y;
        this.windowWidth = width;
        this.windowHeight = height;
        this.windowMaximized = maximized;
        this.mainDivider = mainDiv;
        this.rightDivider = rightDiv;

        // Save immediately
        store.putDouble(KEY_WINDOW_X, x);
        store.putDouble(KEY_WINDOW_Y, y);
        store.putDouble(KEY_WINDOW_WIDTH, width);
        store.putDouble(KEY_WINDOW_HEIGHT, height);
        store.putBoolean(KEY_WINDOW_MAXIMIZED, maximized);
        store.putDouble(KEY_MAIN_DIVIDER, mainDiv);
        store.putDouble(KEY_RIGHT_DIVIDER, rightDiv);

        // This flush commits only the window keys put above, plus anything else still pending on
        // the node.
        store.flush("window state");

        log.debug("Saved window state: {}x{} at ({},{}), maximized={}",
                 width, height, x, y, maximized);
    }

    /**
     * Check if window position has been set (not using defaults).
     */
    public boolean hasWindowPosition() {
        // Both coordinates must be zero or more: (0, 0) counts as set, while (-1, 200) does not.
        return UserPreferencesStore.hasWindowPosition(windowX, windowY);
    }

    // ========== Getters ==========

    public boolean isGridVisible() {
        // Getters return cached fields and never read the node, so changes made to storage after
        // construction are not seen.
        return gridVisible;
    }

    public double getGridSpacing() {
        return gridSpacing;
    }

    public boolean isRulersVisible() {
        return rulersVisible;
    }

    public boolean isSnapToGrid() {
        return snapToGrid;
    }

    public String getDefaultMachine() {
        return defaultMachine;
    }

    public boolean isDarkTheme() {
        return darkTheme;
    }

    public boolean isShowRapids() {
        return showRapids;
    }

    public boolean isShowToolpaths() {
        return showToolpaths;
    }

    public boolean isAutoZoomOnImport() {
        return autoZoomOnImport;
    }

    public double getDefaultStockX() {
        return defaultStockX;
    }

    public double getDefaultStockY() {
        return defaultStockY;
    }

    public double getDefaultStockZ() {
        return defaultStockZ;
    }

    public String getDefaultMaterial() {
        return defaultMaterial;
    }

    public double getWindowX() {
        return windowX;
    }

    public double getWindowY() {
        return windowY;
    }

    public double getWindowWidth() {
        return windowWidth;
    }

    public double getWindowHeight() {
        return windowHeight;
    }

    public boolean isWindowMaximized() {
        return windowMaximized;
    }

    public double getMainDivider() {
        return mainDivider;
    }

    public double getRightDivider() {
        return rightDivider;
    }

    // ========== Auto-Save Settings ==========

    public boolean isAutoSaveEnabled() {
        return autoSaveEnabled;
    }

    public void setAutoSaveEnabled(boolean enabled) {
        if (this.autoSaveEnabled != enabled) {
            this.autoSaveEnabled = enabled;
            notifyChanged();
        }
    }

    public int getAutoSaveIntervalMinutes() {
        return autoSaveIntervalMinutes;
    }

    public void setAutoSaveIntervalMinutes(int minutes) {
        // Zero and negative minutes are ignored without notice, as in setGridSpacing.
        if (minutes > 0 && this.autoSaveIntervalMinutes != minutes) {
            this.autoSaveIntervalMinutes = minutes;
            notifyChanged();
        }
    }

    // ========== Update/Nag Settings ==========

    public String getSupporterCode() {
        return supporterCode;
    }

    public void setSupporterCode(String code) {
        // Null becomes "", and the value is written and flushed at once, with no change check and
        // no callback.
        this.supporterCode = code != null ? code : "";
        // Save immediately when supporter code changes
        store.putStringAndFlush(KEY_SUPPORTER_CODE, this.supporterCode, "supporter code");
    }

    public long getLastNagTime() {
        return lastNagTime;
    }

    public void setLastNagTime(long time) {
        // Written and flushed at once on every call, with no callback.
        this.lastNagTime = time;
        // Save immediately
        store.putLongAndFlush(KEY_LAST_NAG_TIME, time, "nag time");
    }

    public boolean isUpdateCheckEnabled() {
        return updateCheckEnabled;
    }

    public void setUpdateCheckEnabled(boolean enabled) {
        // Flushed here without a callback or a change check; save also writes this key whenever
        // another setter triggers it.
        this.updateCheckEnabled = enabled;
        store.putBooleanAndFlush(KEY_UPDATE_CHECK_ENABLED, enabled, "update check flag");
    }

    // ========== Last Used Paths ==========

    public String getLastFileDirectory() {
        return lastFileDirectory;
    }

    public void setLastFileDirectory(String directory) {
        // Null becomes ""; written and flushed at once without notifying the callback.
        this.lastFileDirectory = directory != null ? directory : "";
        // Save immediately
        store.putStringAndFlush(KEY_LAST_FILE_DIRECTORY, this.lastFileDirectory, "last file directory");
    }
}
