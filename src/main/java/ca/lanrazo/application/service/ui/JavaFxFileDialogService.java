/*
 * Opens native open and save choosers owned by the given window, building a fresh FileChooser on
 * every call with its title, optional initial file name and extension filters, then seeding a
 * starting folder. A successful pick writes its parent folder to the user preferences, and
 * setInitialDirectory reads that value back on the next call, so the three chooser methods share
 * one remembered location. A cancelled dialog leaves the preference unchanged. The project-path
 * supplier, which may be set after construction, is consulted only when the remembered folder is
 * unusable. The SVG import prompt is a separate confirmation alert.
 */
package ca.lanrazo.application.service.ui;

import ca.lanrazo.application.service.UserPreferences;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * {@link FileDialogService} backed by JavaFX {@link FileChooser}.
 *
 * <p>Selected files persist their parent directory to
 * {@link UserPreferences#setLastFileDirectory(String)}, and the next
 * show* call seeds the {@link FileChooser#setInitialDirectory(java.io.File)}
 * from that preference so the user lands close to the directory they
 * last opened or saved.
 */
public class JavaFxFileDialogService implements FileDialogService {

    private final Window ownerWindow;
    private final UserPreferences userPreferences;
    /**
     * Not final and null until setProjectPathSupplier is called; while null, setInitialDirectory
     * skips the project fallback and goes straight to the home folder.
     */
    private Supplier<Path> projectPathSupplier;

    public JavaFxFileDialogService(Window ownerWindow, UserPreferences userPreferences) {
        this.ownerWindow = ownerWindow;
        this.userPreferences = userPreferences;
    }

    /**
     * Supplies the current project path so file dialogs can fall back to the
     * project's parent folder when no remembered directory is usable.
     */
    public void setProjectPathSupplier(Supplier<Path> supplier) {
        this.projectPathSupplier = supplier;
    }

    @Override
    public Optional<Path> showOpenDialog(String title, String filterDescription, String... extensions) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        // A single filter restricts the chooser to exactly the given patterns, passed through
        // unchanged.
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(filterDescription, extensions));
        setInitialDirectory(chooser);
        // Blocks until the user closes the chooser; FileChooser returns null on cancel.
        File file = chooser.showOpenDialog(ownerWindow);
        if (file != null) {
            rememberDirectory(file);
        }
        // A null file becomes an empty Optional, which is how callers tell a cancel apart from a
        // choice.
        return Optional.ofNullable(file).map(File::toPath);
    }

    @Override
    public Optional<Path> showSaveDialog(String title, String initialFileName,
                                          String filterDescription, String... extensions) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        if (initialFileName != null) {
            chooser.setInitialFileName(initialFileName);
        }
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(filterDescription, extensions));
        setInitialDirectory(chooser);
        File file = chooser.showSaveDialog(ownerWindow);
        if (file != null) {
            rememberDirectory(file);
        }
        return Optional.ofNullable(file).map(File::toPath);
    }

    @Override
    public Optional<Path> showSaveDialogMultiFilter(String title, String initialFileName,
                                                     String[]... filters) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        if (initialFileName != null) {
            chooser.setInitialFileName(initialFileName);
        }
        for (String[] filter : filters) {
            // Entries need a description plus at least one pattern; for example {"SVG", "*.svg",
            // "*.svgz"} becomes filter "SVG" with two patterns, while {"SVG"} or an empty array
            // adds no filter.
            if (filter.length >= 2) {
                String description = filter[0];
                String[] extensions = new String[filter.length - 1];
                // Copies everything after index 0, so extensions has length filter.length - 1.
                System.arraycopy(filter, 1, extensions, 0, extensions.length);
                chooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter(description, extensions));
            }
        }
        setInitialDirectory(chooser);
        File file = chooser.showSaveDialog(ownerWindow);
        if (file != null) {
            rememberDirectory(file);
        }
        return Optional.ofNullable(file).map(File::toPath);
    }

    /**
     * Seeds the chooser's initial directory before it opens: the most recently
     * used directory remembered from prior successful dialogs wins, otherwise
     * the project's parent folder, otherwise the user's home folder.
     */
    private void setInitialDirectory(FileChooser chooser) {
        String lastDir = userPreferences.getLastFileDirectory();
        if (!lastDir.isEmpty()) {
            Path dir = Path.of(lastDir);
            // The stored folder may have been deleted or moved since it was saved; isDirectory
            // rejects it so the chooser falls through to the next candidate instead of starting in
            // a missing folder.
            if (Files.isDirectory(dir)) {
                chooser.setInitialDirectory(dir.toFile());
                return;
            }
        }
        if (projectPathSupplier != null) {
            // The supplier may return null, and getParent is null for a root path; either case
            // moves on to the home folder.
            Path projectPath = projectPathSupplier.get();
            if (projectPath != null) {
                Path parent = projectPath.getParent();
                if (parent != null && Files.isDirectory(parent)) {
                    chooser.setInitialDirectory(parent.toFile());
                    return;
                }
            }
        }
        // Last resort, applied without checking that the folder exists.
        chooser.setInitialDirectory(new File(System.getProperty("user.home")));
    }

    /**
     * Stores the selected file's parent directory so the next dialog
     * opens there.
     */
    private void rememberDirectory(File file) {
        // getParentFile is null for a bare file name; the preference then keeps its previous
        // value.
        File parent = file.getParentFile();
        if (parent != null) {
            userPreferences.setLastFileDirectory(parent.getAbsolutePath());
        }
    }

    @Override
    public Optional<Boolean> confirmSplitTopLevelGroups(String fileName) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Import SVG");
        alert.setHeaderText("Import " + fileName);
        CheckBox split = new CheckBox("Split top-level groups into separate parts");
        alert.getDialogPane().setContent(split);
        // The owner is only attached when one was supplied, since the constructor accepts any
        // value.
        if (ownerWindow != null) {
            alert.initOwner(ownerWindow);
        }
        Optional<ButtonType> result = alert.showAndWait();
        // Only OK returns the checkbox state; Cancel or closing the window gives empty, so
        // "cancelled" differs from "unchecked", which is Optional.of(false).
        if (result.isPresent() && result.get() == ButtonType.OK) {
            return Optional.of(split.isSelected());
        }
        return Optional.empty();
    }
}
