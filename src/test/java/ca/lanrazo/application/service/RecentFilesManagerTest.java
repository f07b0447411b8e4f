package ca.lanrazo.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File > Open Recent: most recent first, no duplicates, capped, persisted, missing files pruned. */
class RecentFilesManagerTest {

    @TempDir
    Path dir;
    private final Preferences node = Preferences.userRoot().node("ca/lanrazo/test/recent-" + UUID.randomUUID());

    @AfterEach
    void removeNode() throws BackingStoreException {
        node.removeNode();
    }

    @Test
    void recentFilesList() throws IOException {
        RecentFilesManager recent = new RecentFilesManager(node);
        AtomicInteger changes = new AtomicInteger();
        recent.setOnChanged(changes::incrementAndGet);

        List<File> files = new ArrayList<>();
        for (int i = 0; i < RecentFilesManager.MAX_RECENT_FILES + 2; i++) {
            files.add(Files.createFile(dir.resolve("p" + i + ".mcam")).toFile());
            recent.addRecentFile(files.get(i));
        }
        // Re-adding a file moves it to the front instead of listing it twice.
        recent.addRecentFile(new File(files.get(5).getAbsolutePath()));
        List<File> expected = new ArrayList<>(List.of(files.get(5), files.get(11), files.get(10), files.get(9),
                files.get(8), files.get(7), files.get(6), files.get(4), files.get(3), files.get(2)));
        assertEquals(expected, recent.getRecentFiles());
        assertEquals(13, changes.get());

        // Persisted: a new manager on the same store sees the same list.
        assertEquals(expected, new RecentFilesManager(node).getRecentFiles());

        // A file that no longer exists is dropped when the list is read, and that is announced.
        Files.delete(files.get(9).toPath());
        expected.remove(files.get(9));
        assertEquals(expected, recent.getRecentFiles());
        assertEquals(14, changes.get());
        assertEquals(expected, new RecentFilesManager(node).getRecentFiles());

        recent.clearRecentFiles();
        assertEquals(List.of(), recent.getRecentFiles());
        assertEquals(List.of(), new RecentFilesManager(node).getRecentFiles());
        assertEquals(15, changes.get());
    }
}
