package ca.lanrazo.application.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Desktop;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for new versions of LanraZo by fetching a small JSON file from the web.
 * <p>
 * Fetches the version file in a background thread. At most once per 7 days, shows a
 * dialog with a download link if a new version exists, and a supporter nag.
 * <p>
 * Donors who enter the supporter code get the same version check but no supporter nag.
 * <p>
 * If the check fails (offline, server down), no error is shown.
 */
public class UpdateCheckService {

    private static final Logger log = LoggerFactory.getLogger(UpdateCheckService.class);
    private static final String VERSION_URL = "https://vendor.example/api/version.json";
    private static final String DOWNLOAD_URL = "https://vendor.example/downloads";
    /**
     * Equals 604,800,000 ms. The 7L keeps the multiplication in long arithmetic.
     */
    private static final long NAG_INTERVAL_MS = 7L * 24 * 60 * 60 * 1000; // 7 days
    private static final String SUPPORTER_CODE = "<SUPPORTER_CODE>";

    private final String currentVersion;
    private final UserPreferences preferences;
    private final Stage owner;

    public UpdateCheckService(String currentVersion, UserPreferences preferences, Stage owner) {
        this.currentVersion = currentVersion;
        this.preferences = preferences;
        this.owner = owner;
    }

    /**
     * Check for updates in a background thread. Shows the update + supporter dialog
     * on the JavaFX Application Thread if due. A failed check is not reported to the user.
     */
    public void checkAsync() {
        if (!preferences.isUpdateCheckEnabled()) {
            log.debug("Update check disabled in preferences");
            return;
        }

        // Both flags are read on the calling thread before the worker starts. nagDue measures from
        // the last time the dialog was shown, not from the last check.
        final boolean isSupporter = isSupporterCodeValid();
        final boolean nagDue = System.currentTimeMillis() - preferences.getLastNagTime() >= NAG_INTERVAL_MS;

        // The fetch runs even when nagDue is false. Its result is then only logged.
        Thread thread = new Thread(() -> {
            String latestVersion = fetchLatestVersion();
            // latestVersion is null when the fetch fails and is passed on as is.
            boolean updateAvailable = AppVersion.isNewer(latestVersion, currentVersion);

            // When no nag is due, nothing is shown, even if an update exists. Supporters see the
            // dialog only for an update. Other users see it once per interval even with no update.
            if (!nagDue) return;
            if (isSupporter && !updateAvailable) return;

            // The dialog must be built and shown on the JavaFX Application Thread.
            Platform.runLater(() -> showDialog(latestVersion, updateAvailable, isSupporter));
        }, "LanraZo-UpdateCheck");
        // Daemon, so a slow network call never keeps the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Fetch the latest version from the server. Returns null on failure.
     */
    private String fetchLatestVersion() {
        try {
            // Waits at most 5 s to connect and 10 s for the response. A timeout lands in the catch
            // below and yields null.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .build();

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(VERSION_URL))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // Any status other than 200 counts as no version information.
            if (response.statusCode() != 200) return null;

            ObjectMapper mapper = new ObjectMapper();
            JsonNode json = mapper.readTree(response.body());
            // A missing "latest" field yields null. A non-text value is returned in its textual
            // form.
            String latest = json.has("latest") ? json.get("latest").asText() : null;
            log.info("Version check: current={}, latest={}", currentVersion, latest);
            return latest;

        } catch (Exception e) {
            // Silent failure — no internet, DNS blocked, server down, etc.
            log.debug("Version check failed (offline?): {}", e.getMessage());
            return null;
        }
    }

    /**
     * Show the combined update + supporter dialog on the JavaFX Application Thread.
     */
    private void showDialog(String latestVersion, boolean updateAvailable, boolean isSupporter) {
        // Update the nag timestamp immediately so we don't spam on every launch
        preferences.setLastNagTime(System.currentTimeMillis());

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(owner);
        alert.setTitle(updateAvailable ? "LanraZo Update Available" : "Support LanraZo");
        alert.setHeaderText(null);

        VBox content = new VBox(10);
        content.setPadding(new Insets(10));

        // Update section (if available)
        if (updateAvailable) {
            Label updateLabel = new Label(
                "A new version of LanraZo is available: " + latestVersion
                + "\n(You're running " + currentVersion + ".)");
            updateLabel.setStyle("-fx-font-weight: bold;");

            // Supporters get a download link flagged as donor
            String downloadUrl = isSupporter
                ? DOWNLOAD_URL + "?donor=1"
                : DOWNLOAD_URL;
            Hyperlink downloadLink = new Hyperlink("Download latest version");
            downloadLink.setOnAction(e -> openUrl(downloadUrl));

            content.getChildren().addAll(updateLabel, downloadLink);
        }

        // Supporter nag (if not already a supporter)
        if (!isSupporter) {
            Label supportLabel = new Label(
                "LanraZo is free CNC software built by one developer."
                + "\nIf you find it useful, please consider chipping in.");

            Hyperlink supportLink = new Hyperlink("Support LanraZo (~$20 via PayPal)");
            supportLink.setOnAction(e -> openUrl(DOWNLOAD_URL));

            content.getChildren().addAll(supportLabel, supportLink);
        }

        alert.getDialogPane().setContent(content);

        // Buttons: "Enter Supporter Code" + "Remind me in 7 days"
        ButtonType remindLater = new ButtonType("Remind me in 7 days", ButtonBar.ButtonData.CANCEL_CLOSE);

        // setAll replaces the Alert's default OK button. Closing the window maps to the
        // CANCEL_CLOSE button.
        if (isSupporter) {
            // Supporters just get "Remind me in 7 days" (no supporter code button)
            alert.getButtonTypes().setAll(remindLater);
        } else {
            ButtonType enterCode = new ButtonType("Enter Supporter Code", ButtonBar.ButtonData.OTHER);
            alert.getButtonTypes().setAll(enterCode, remindLater);
        }

        Optional<ButtonType> result = alert.showAndWait();

        // Handle "Enter Supporter Code" click
        if (!isSupporter && result.isPresent() && "Enter Supporter Code".equals(result.get().getText())) {
            // The click is recognised by button text, so this string must match the label of
            // enterCode exactly.
            showSupporterCodeDialog();
        }
    }

    /**
     * Show a simple dialog to enter the supporter code.
     */
    public void showSupporterCodeDialog() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.initOwner(owner);
        dialog.setTitle("Enter Supporter Code");
        dialog.setHeaderText("Enter your supporter code");
        dialog.setContentText("Code:");

        Optional<String> result = dialog.showAndWait();
        result.ifPresent(code -> {
            // Matching ignores case and surrounding spaces, and the trimmed form is stored. Blank
            // input reaches the warning; cancelling does nothing. The stored code only takes
            // effect at the next checkAsync.
            if (SUPPORTER_CODE.equalsIgnoreCase(code.trim())) {
                preferences.setSupporterCode(code.trim());
                Alert thanks = new Alert(Alert.AlertType.INFORMATION);
                thanks.initOwner(owner);
                thanks.setTitle("Thank you!");
                thanks.setHeaderText(null);
                thanks.setContentText("Thank you for supporting LanraZo! "
                    + "The supporter nag has been permanently disabled.");
                thanks.showAndWait();
            } else {
                Alert invalid = new Alert(Alert.AlertType.WARNING);
                invalid.initOwner(owner);
                invalid.setTitle("Invalid Code");
                invalid.setHeaderText(null);
                invalid.setContentText("The code you entered is not valid. Please check and try again.");
                invalid.showAndWait();
            }
        });
    }

    /**
     * Check if the stored supporter code is valid.
     */
    private boolean isSupporterCodeValid() {
        String code = preferences.getSupporterCode();
        // Same comparison as at entry. A null or non-matching stored code means not a supporter.
        return code != null && SUPPORTER_CODE.equalsIgnoreCase(code.trim());
    }

    /**
     * Open a URL in the default browser via java.awt.Desktop.
     */
    private void openUrl(String url) {
        try {
            // Errors are only logged, including platforms where Desktop browsing is unsupported.
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception e) {
            log.warn("Failed to open URL: {}", url, e);
        }
    }
}
