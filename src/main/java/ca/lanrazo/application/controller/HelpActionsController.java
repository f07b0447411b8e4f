package ca.lanrazo.application.controller;

import ca.lanrazo.application.util.DialogHelper;

import java.awt.Desktop;
import java.net.URI;

import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the Help menu: About dialog and external documentation link.
 */
public final class HelpActionsController {

    private static final Logger log = LoggerFactory.getLogger(HelpActionsController.class);

    private final Stage stage;

    /**
     * @param stage the application's primary stage, the dialog owner for the
     *     About popup and the documentation fallback notice
     */
    public HelpActionsController(Stage stage) {
        this.stage = stage;
    }

    /** Show the About dialog with the application version and a short description. */
    public void onAbout() {
        DialogHelper.showAbout(
                stage,
                "About LanraZo",
                "LanraZo " + getApplicationVersion(),
                """
                        A CAM application for generating toolpaths
                        and G-code for CNC machines.

                        Based on LibCAM library.""");
    }

    /** Open the documentation for the running version, with a fallback notice. */
    public void onShowDocumentation() {
        String version = getApplicationVersion();
        String url = "https://lanrazo.example/documentation/" + version + "/";

        try {
            // Any failure to open a browser falls back to an info dialog showing the address. This
            // includes a desktop without browse support and a malformed URI.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            log.warn("Could not open documentation: {}", e.getMessage());
            DialogHelper.showInfo(stage, "Documentation", "Documentation",
                    "Documentation is available at:\n" + url);
        }
    }

    /**
     * Reads the running application version from the jar manifest, falling back
     * to a fixed version when unavailable (e.g. running from classes).
     */
    private String getApplicationVersion() {
        // getPackage can return null, and the implementation version is absent when running
        // without a jar manifest. Either case returns the fixed fallback.
        Package pkg = getClass().getPackage();
        if (pkg != null && pkg.getImplementationVersion() != null) {
            return pkg.getImplementationVersion();
        }
        // Fallback for development or when manifest is not available
        return "1.2.0";
    }
}
