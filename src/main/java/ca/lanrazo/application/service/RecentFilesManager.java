package ca.lanrazo.application.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The most-recently-used project files shown in the File menu: most recent first, no
 * duplicates, at most {@link #MAX_RECENT_FILES}. Persisted on every change with the Java
 * Preferences API (beside {@link UserPreferences}), so it needs no config directory.
 */
public class RecentFilesManager {

    private static final Logger log = LoggerFactory.getLogger(RecentFilesManager.class);

    /** Relative to the user preference root, like {@link UserPreferences}'s node. */
    private static final String PREF_NODE = "ca/lanrazo/recent";
    /** Entries are stored as {@code file.0}, {@code file.1}, … in list order. */
    private static final String KEY_PREFIX = "file.";

    public static final int MAX_RECENT_FILES = 10;

    private final Preferences prefs;
    private final List<File> files = new ArrayList<>();
    private Runnable onChanged;

    /** Uses the current user's preference tree. */
    public RecentFilesManager() {
        this(Preferences.userRoot().node(PREF_NODE));
    }

    /** Reads and keeps the list in {@code prefs}. */
    public RecentFilesManager(Preferences prefs) {
        this.prefs = prefs;
        for (int i = 0; i < MAX_RECENT_FILES; i++) {
            String path = prefs.get(KEY_PREFIX + i, null);
            if (path == null) {
                break;
            }
            files.add(new File(path));
        }
    }

    /**
     * The list, most recent first. Files that no longer exist are dropped first (and the change
     * is stored and announced).
     */
    public List<File> getRecentFiles() {
        boolean pruned;
        List<File> snapshot;
        synchronized (this) {
            pruned = files.removeIf(f -> !f.exists());
            if (pruned) {
                store();
            }
            snapshot = List.copyOf(files);
        }
        if (pruned) {
            fireChanged();
        }
        return snapshot;
    }

    /** Moves {@code file} to the front (adding it if new) and trims the list to the cap. */
    public void addRecentFile(File file) {
        File absolute = file.getAbsoluteFile();
        synchronized (this) {
            files.removeIf(f -> f.getAbsolutePath().equals(absolute.getPath()));
            files.addFirst(absolute);
            while (files.size() > MAX_RECENT_FILES) {
                files.removeLast();
            }
            store();
        }
        fireChanged();
    }

    public void clearRecentFiles() {
        synchronized (this) {
            files.clear();
            store();
        }
        fireChanged();
    }

    /** Single callback run after every change, on the thread that made it. */
    public void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    /** Writes the list to the preference node; a failing store is logged, not thrown. */
    private void store() {
        for (int i = 0; i < MAX_RECENT_FILES; i++) {
            if (i < files.size()) {
                prefs.put(KEY_PREFIX + i, files.get(i).getPath());
            } else {
                prefs.remove(KEY_PREFIX + i);
            }
        }
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            log.warn("Could not save the recent files list", e);
        }
    }

    private void fireChanged() {
        Runnable callback = onChanged;
        if (callback != null) {
            callback.run();
        }
    }
}
