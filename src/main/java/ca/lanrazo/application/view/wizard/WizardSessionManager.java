/*
 * Stores unfinished wizard sessions as pretty-printed JSON, one file per wizard type and session
 * id, in a folder under the user's home. save creates the folder when needed and overwrites the
 * session's earlier file, and delete removes that file. The two lookups list the folder by file
 * name, keeping names that start with "<type>-" and end in ".json"; the newest by modification
 * time is then parsed back into a WizardContext. Listing and parsing failures are logged and
 * reported as no session, while save and delete pass their IOException on to the caller.
 */
package ca.lanrazo.application.view.wizard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps incomplete wizard sessions as JSON files, one per session, in
 * {@code ~/.lanrazo/wizard-sessions/<wizardType>-<sessionId>.json}.
 */
public class WizardSessionManager {

    private static final Logger log = LoggerFactory.getLogger(WizardSessionManager.class);

    /**
     * Shared by every instance; WizardContext's field-visibility annotation makes it write and
     * read the private fields directly, without getters or setters.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path directory;

    public WizardSessionManager() {
        // user.home is read only once, here, so code that points user.home elsewhere must create
        // the manager after the change.
        this.directory = Path.of(System.getProperty("user.home"), ".lanrazo", "wizard-sessions");
    }

    /** Writes the session, replacing an earlier save of the same session. */
    public void save(WizardContext ctx) throws IOException {
        // Does nothing if the folder exists, so every save can call it; writing the file fails if
        // its parent folder is missing.
        Files.createDirectories(directory);
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(file(ctx).toFile(), ctx);
    }

    /** Removes this session's file, if it was ever saved. */
    public void delete(WizardContext ctx) throws IOException {
        Files.deleteIfExists(file(ctx));
    }

    public boolean hasIncompleteSessions(String wizardType) {
        return !sessionFiles(wizardType).isEmpty();
    }

    /** The most recently saved session of this type, or null when there is none or it can't be read. */
    public WizardContext getMostRecentSession(String wizardType) {
        // A file whose time cannot be read counts as epoch, so it loses to any file with a
        // readable time.
        Path newest = sessionFiles(wizardType).stream()
                .max(Comparator.comparing(WizardSessionManager::modified))
                .orElse(null);
        if (newest == null) {
            return null;
        }
        try {
            // On a parse failure the file is left in place, so hasIncompleteSessions keeps
            // returning true for that type.
            return MAPPER.readValue(newest.toFile(), WizardContext.class);
        } catch (IOException e) {
            log.warn("Cannot read wizard session {}", newest, e);
            return null;
        }
    }

    private Path file(WizardContext ctx) {
        // Type "machine" with session id "abc" gives machine-abc.json inside the sessions folder.
        return directory.resolve(ctx.getWizardType() + "-" + ctx.getSessionId() + ".json");
    }

    private List<Path> sessionFiles(String wizardType) {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        // Matching goes by file name only; for type "setup" any "setup-….json" counts, whatever
        // its content.
        String prefix = wizardType + "-";
        // try-with-resources closes the directory stream, and toList reads every entry before that
        // happens.
        try (Stream<Path> files = Files.list(directory)) {
            return files.filter(p -> {
                String name = p.getFileName().toString();
                return name.startsWith(prefix) && name.endsWith(".json");
            }).toList();
        } catch (IOException e) {
            log.warn("Cannot list wizard sessions in {}", directory, e);
            return List.of();
        }
    }

    private static FileTime modified(Path file) {
        try {
            return Files.getLastModifiedTime(file);
        } catch (IOException _) {
            // An unreadable time sorts the file as the oldest one.
            return FileTime.fromMillis(0);
        }
    }
}
