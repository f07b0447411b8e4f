package ca.lanrazo.application;

import ca.lanrazo.application.controller.MainController;
import ca.lanrazo.application.view.wizard.setup.InitialSetupWizard;
import ca.lanrazo.application.service.UpdateCheckService;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * The JavaFX application for the two GUI modes (its own embedded server, or a client of a running
 * server). Startup order: context and preferences, experimental flags, the backend before the
 * controller, the main window, the first-run wizard, the initial file and project, the update
 * check; shutdown saves state and stops the backend.
 */
public class LanraZoApp extends Application {

    /** Set by {@link Main} before launch. */
    static LaunchOptions options;

    private final ApplicationContext context = new ApplicationContext();

    @Override
    public void init() {
        context.loadState();
        options.experimentalFeatures().forEach(context::enableExperimentalFeature);
        // The controller snapshots the backend in its constructor, so it starts first, off the FX thread.
        // No --library-db (null) opens the default library.
        context.startBackend(options.libraryDb());
        Runtime.getRuntime().addShutdownHook(new Thread(context::shutdownBackend));
    }

    @Override
    public void start(Stage stage) {
        MainController controller = new MainController(stage, context);
        MainWindow window = new MainWindow(stage, controller);
        window.show();
        Platform.runLater(() -> {
            // The first-run wizard is modal and comes first, so the first project gets the machine it creates.
            if (context.getCamBackend() != null
                    && (controller.getMachineService().listMachines().isEmpty()
                            || InitialSetupWizard.hasIncompleteSessions())) {
                controller.getLibraryMenuController().onShowInitialSetupWizard();
            }
            if (options.initialFile() != null) {
                controller.openFile(options.initialFile());
            }
            controller.openInitialProject();
        });
        String version = LanraZoApp.class.getPackage().getImplementationVersion();
        new UpdateCheckService(version != null ? version : "1.2.0", context.getUserPreferences(), stage)
                .checkAsync();
    }

    @Override
    public void stop() {
        context.saveState();
        context.shutdownBackend();
    }
}
