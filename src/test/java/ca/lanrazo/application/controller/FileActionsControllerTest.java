/*
 * Exercises New, Save As, Save and Open on project tabs against one embedded backend that the
 * whole class shares. A fake FileDialogService stands in for the dialogs: its save dialog answers
 * from the saveChoices queue, and its other dialogs return nothing. Before each test, wire builds
 * fresh preferences under a random node, a single-thread project executor, and new
 * ProjectTabManager, ProjectService, FileController and FileActionsController objects. Work that
 * must run on the FX thread goes through FxTestThread.call or run, and waitUntil polls for changes
 * that land asynchronously. After each test, closeTabs closes every tab, then shuts down the task
 * manager and the executor and removes the preferences node.
 */
package ca.lanrazo.application.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.application.ApplicationContext;
import ca.lanrazo.application.FxTestThread;
import ca.lanrazo.application.backend.CamBackend;
import ca.lanrazo.application.service.MachineService;
import ca.lanrazo.application.service.ProjectContext;
import ca.lanrazo.application.service.ProjectService;
import ca.lanrazo.application.service.ProjectTabManager;
import ca.lanrazo.application.service.RecentFilesManager;
import ca.lanrazo.application.service.UserPreferences;
import ca.lanrazo.application.service.ui.FileDialogService;
import ca.lanrazo.application.session.ProjectHandle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File > New, Save As, Save and Open of a project tab, wired as MainController wires them (without
 * the window), against an embedded backend. Every action is made on the FX thread.
 */
class FileActionsControllerTest {

    @TempDir
    static Path dir;
    private static CamBackend backend;

    /**
     * A random node per test keeps these preferences and recent files apart from real user
     * settings and from other runs. The node is removed after each test.
     */
    private final Preferences node = Preferences.userRoot().node("ca/lanrazo/test/files-" + UUID.randomUUID());
    /**
     * The fake save dialog returns the next path queued here. An empty queue gives Optional.empty,
     * the same answer as a cancelled dialog.
     */
    private final Deque<Path> saveChoices = new ArrayDeque<>();
    private ExecutorService projectExecutor;
    private BackgroundTaskManager taskManager;
    private ProjectTabManager tabs;
    private ProjectService projectService;
    private FileController fileController;
    private RecentFilesManager recentFiles;
    private FileActionsController fileActions;

    @BeforeAll
    static void start() {
        backend = FxTestThread.embeddedBackend(dir);
    }

    @AfterAll
    static void stop() {
        backend.close();
    }

    @BeforeEach
    void wire() {
        // A new project should take these defaults, and the first test checks that it does.
        UserPreferences prefs = new UserPreferences(node.node("preferences"));
        prefs.setDefaultStockX(300);
        prefs.setDefaultStockY(200);
        prefs.setDefaultStockZ(12);
        prefs.setDefaultMaterial("Oak");
        prefs.setDefaultMachine("machine-1");
        ApplicationContext context = new ApplicationContext();
        context.setUserPreferences(prefs);
        FileDialogService dialogs = new FileDialogService() {
            @Override
            public Optional<Path> showOpenDialog(String title, String filterDescription, String... extensions) {
                return Optional.empty();
            }

            @Override
            public Optional<Path> showSaveDialog(String title, String initialFileName, String filterDescription,
                    String... extensions) {
                // Only the plain save dialog is scripted. The open dialog and the multi-filter
                // save dialog always answer empty.
                return Optional.ofNullable(saveChoices.poll());
            }

            @Override
            public Optional<Path> showSaveDialogMultiFilter(String title, String initialFileName, String[]... filters) {
                return Optional.empty();
            }
        };

        // The tab manager and the project service share the one executor, and both post their UI
        // updates through Platform::runLater.
        projectExecutor = Executors.newSingleThreadExecutor();
        taskManager = new BackgroundTaskManager();
        tabs = new ProjectTabManager(backend.client(), Platform::runLater, projectExecutor);
        projectService = new ProjectService(context, backend.client(), Platform::runLater, projectExecutor);
        // This links the service to the tab manager, so currentHandle follows the active tab and
        // becomes null once the last tab closes.
        projectService.attachTabs(tabs);
        fileController = new FileController(projectService, taskManager, dialogs);
        fileController.setApplicationContext(context);
        // The session controller is built with null window parts and a supplier that returns null.
        // It is here for its selection manager and for installTabCallbacks, which gives the tabs
        // fileActions::onSave as their save action.
        MainSessionController session = new MainSessionController(null, context, projectService, tabs,
                new MachineService(backend.library()), fileController, new VisibilityManager(), taskManager, () -> null);
        OperationController operations = new OperationController(projectService, session.selectionManager(), null);
        recentFiles = new RecentFilesManager(node.node("recent"));
        fileActions = new FileActionsController(null, projectService, fileController, dialogs, null, tabs,
                recentFiles, operations, () -> null, () -> { });
        session.installTabCallbacks(operations, fileActions::onSave);
    }

    @AfterEach
    void closeTabs() throws Exception {
        FxTestThread.run(() -> {
            // Each pass closes the active tab with true. The loop ends once closing leaves no
            // project active.
            while (tabs.getActiveProject().get() != null) {
                tabs.close(tabs.getActiveProject().get(), true);
            }
        });
        taskManager.shutdown();
        projectExecutor.shutdownNow();
        node.removeNode();
    }

    @Test
    void newProjectOpensAnActiveTabWithTheDefaultStockMaterialAndMachine() throws Exception {
        // onNew and the read of the active tab run in the same FX task, so no other FX work can
        // run between them.
        ProjectContext ctx = FxTestThread.call(() -> {
            fileActions.onNew();
            return tabs.getActiveProject().get();
        });
        assertNotNull(ctx);
        assertTrue(tabs.hasOpenProjects());
        assertSame(ctx.getHandle(), projectService.currentHandle());
        ProjectDto project = ctx.getHandle().project().project();
        assertEquals(new Vec3(300, 200, 12), project.stock());
        assertEquals("Oak", project.material());
        assertEquals("machine-1", project.machineId());
        assertFalse(project.dirty());
        assertFalse(ctx.isSaved());
        // The title is "LanraZo — " followed by the tab's display name. It is read on the FX
        // thread because the property lives there.
        assertEquals("LanraZo — " + ctx.getDisplayName().get(), FxTestThread.call(projectService.titleProperty()::get));
    }

    @Test
    void saveAsThenSaveAndReopenTheFile() throws Exception {
        ProjectContext ctx = FxTestThread.call(() -> {
            fileActions.onNew();
            return tabs.getActiveProject().get();
        });
        ProjectHandle handle = ctx.getHandle();
        // The rename goes straight through the handle. The dirty flag reaches the service
        // asynchronously, which is why the test waits for it.
        handle.project().rename("Bracket");
        FxTestThread.waitUntil("the rename marks the project dirty", projectService::isDirty);

        // Save of a never-saved project goes through Save As; the chosen name gets the extension.
        Path file = dir.resolve("bracket.mcam");
        saveChoices.add(dir.resolve("bracket"));
        // The close flows check the dirty flag right after saving, so it must already be clear.
        assertFalse(FxTestThread.call(() -> {
            fileActions.onSave();
            return projectService.isDirty();
        }));
        // One save records the path in three places: the tab context, the file controller, and the
        // top of the recent-files list.
        assertTrue(Files.isRegularFile(file));
        assertEquals(file, ctx.getFilePath());
        assertEquals(file, fileController.getCurrentPath());
        assertEquals(file.toFile(), recentFiles.getRecentFiles().getFirst());

        // Save again writes in place, without a chooser.
        handle.project().rename("Bracket v2");
        FxTestThread.waitUntil("the second rename marks the project dirty", projectService::isDirty);
        assertFalse(FxTestThread.call(() -> {
            fileActions.onSave();
            return projectService.isDirty();
        }));

        // close returns true for a clean tab. Closing the last tab clears both the current handle
        // and the current path.
        assertTrue(FxTestThread.call(() -> tabs.close(ctx)));
        assertFalse(tabs.hasOpenProjects());
        assertNull(projectService.currentHandle());
        assertNull(fileController.getCurrentPath());

        ProjectContext reopened = FxTestThread.call(() -> {
            fileActions.openInTab(file);
            return tabs.getActiveProject().get();
        });
        assertEquals(file, reopened.getFilePath());
        assertEquals(file, fileController.getCurrentPath());
        // Loading the file brings back the second name and the default stock, and a freshly loaded
        // project is not dirty.
        ProjectDto project = reopened.getHandle().project().project();
        assertEquals("Bracket v2", project.name());
        assertEquals(new Vec3(300, 200, 12), project.stock());
        assertFalse(project.dirty());
        // Opening the file again activates its tab instead of opening a second one.
        assertSame(reopened, FxTestThread.call(() -> tabs.openPath(file)));
        // The recent-files list is updated asynchronously. After the reopen it must hold only this
        // one file, so opening a file that is already listed does not list it twice.
        FxTestThread.waitUntil("the open reaches the recent files",
                () -> recentFiles.getRecentFiles().equals(java.util.List.of(file.toFile())));
    }
}
