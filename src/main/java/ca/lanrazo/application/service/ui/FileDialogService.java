package ca.lanrazo.application.service.ui;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Handles OS file-dialog operations: open and save file choosers.
 *
 * <p>All methods must be called on the JavaFX Application Thread.
 */
public interface FileDialogService {

    /**
     * Shows a file-open dialog.
     *
     * @param filterDescription human-readable label for the file type filter
     * @param extensions        glob patterns, e.g. {@code "*.svg"}
     * @return the chosen path, or empty if the user cancelled
     */
    Optional<Path> showOpenDialog(String title, String filterDescription, String... extensions);

    /**
     * Shows a file-save dialog.
     *
     * @param initialFileName pre-filled file name, or {@code null}
     * @param filterDescription human-readable label for the file type filter
     * @param extensions        glob patterns, e.g. {@code "*.png"}
     * @return the chosen path, or empty if the user cancelled
     */
    Optional<Path> showSaveDialog(String title, String initialFileName,
                                   String filterDescription, String... extensions);

    /**
     * Shows a file-save dialog with multiple filter options.
     *
     * @param initialFileName pre-filled file name, or {@code null}
     * @param filters         each entry is {@code [description, ext1, ext2, ...]}
     * @return the chosen path, or empty if the user cancelled
     */
    Optional<Path> showSaveDialogMultiFilter(String title, String initialFileName,
                                              String[]... filters);

    /**
     * Confirms SVG import options when the user has just picked a source file.
     *
     * @return the user's "split top-level groups" choice, or empty when the user cancelled
     */
    default Optional<Boolean> confirmSplitTopLevelGroups(String fileName) {
        // Never returns empty, so implementations that don't override this never cancel the import
        // and always import with splitting off, without asking the user.
        return Optional.of(false);
    }
}
